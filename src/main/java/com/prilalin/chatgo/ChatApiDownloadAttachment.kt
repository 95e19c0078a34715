/*
 * Streams the attachment with the given id from /v1/attachments into a local file on the IO
 * dispatcher, and returns the byte count that copyTo reports.
 */
package com.prilalin.chatgo

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatApi.downloadAttachment(destination: File, id: String): Long = withContext(Dispatchers.IO) {
    // Missing parent folders are created so FileOutputStream can open the file, which it then
    // overwrites.
    destination.parentFile?.mkdirs()
    val request = request("/v1/attachments/$id").get().build()
    client.newCall(request).execute().use { response ->
        response.check()
        val body = response.body ?: throw ApiException("empty attachment response")
        body.byteStream().use { input ->
            FileOutputStream(destination).use { output -> return@withContext input.copyTo(output) }
        }
    }
}
