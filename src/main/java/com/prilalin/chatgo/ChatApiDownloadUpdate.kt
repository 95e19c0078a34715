/*
 * Downloads an update from the URL in UpdateInfo and writes it to disk while hashing it with
 * SHA-256 in the same pass. It returns the file only when the hex digest matches the expected
 * checksum.
 */
package com.prilalin.chatgo

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun ChatApi.downloadUpdate(destination: File, info: UpdateInfo): File = withContext(Dispatchers.IO) {
    // With no expected checksum, the download is refused before any request is made.
    if (info.sha256.isBlank()) throw ApiException("update has no checksum")
    destination.parentFile?.mkdirs()
    val request = Request.Builder().url(info.url).get().build()
    client.newCall(request).execute().use { response ->
        response.check()
        val body = response.body ?: throw ApiException("empty update response")
        val digest = MessageDigest.getInstance("SHA-256")
        body.byteStream().use { input ->
            FileOutputStream(destination).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                }
            }
        }
        // Each byte becomes two lowercase hex digits, so the result is 64 characters long; the
        // expected value is trimmed and compared ignoring case.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(info.sha256.trim(), ignoreCase = true)) {
            // A file that fails the check is deleted, so no unverified APK stays at the
            // destination.
            destination.delete()
            throw ApiException("downloaded APK failed checksum")
        }
        return@withContext destination
    }
}
