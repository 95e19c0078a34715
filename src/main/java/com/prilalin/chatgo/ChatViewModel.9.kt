package com.prilalin.chatgo

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application
    private val api = ChatApi()
    private val pendingAttachments = mutableStateListOf<PendingAttachment>()
    private val uploadJobs = mutableMapOf<String, Job>()

    private fun queryFile(uri: Uri): Triple<String, String, Long> {
        var name = "attachment"
        var size = 0L
        // If the query fails, the defaults stay: "attachment" and size 0, which also means an
        // unknown size.
        runCatching {
            appContext.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex) ?: name
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex)
                    }
                }
            }
        }
        // Only the last path segment is kept, and a blank name falls back to the default.
        name = name.substringAfterLast('/').ifBlank { "attachment" }
        val mime = appContext.contentResolver.getType(uri)
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }
            ?: "application/octet-stream"
        return Triple(name, mime, size)
    }

    private suspend fun uploadPending(localId: String) {
        val attachment = pendingAttachments.firstOrNull { it.localId == localId } ?: return
        try {
            val upload = withContext(Dispatchers.IO) { prepareUpload(attachment) }
            val ref = api.uploadAttachment(
                upload.filename,
                upload.mime,
                upload.bytes,
                getConversationId(),
            )
            // Look the item up again by localId, because the list can change while the upload
            // suspends and an earlier index may now point elsewhere.
            val index = pendingAttachments.indexOfFirst { it.localId == localId }
            if (index < 0) {
                // The attachment was removed while uploading; drop it on the server too.
                runCatching { api.deleteAttachment(ref.id) }
                return
            }
            val current = pendingAttachments[index]
            pendingAttachments[index] = current.copy(
                filename = ref.filename,
                mime = ref.mime,
                size = ref.size,
                id = ref.id,
                uploading = false,
                error = null,
            )
        } catch (error: CancellationException) {
            // Cancellation must be rethrown so the coroutine actually stops; otherwise the generic
            // catch below would report it as an upload failure.
            throw error
        } catch (error: Exception) {
            val index = pendingAttachments.indexOfFirst { it.localId == localId }
            if (index >= 0) {
                val current = pendingAttachments[index]
                pendingAttachments[index] = current.copy(
                    uploading = false,
                    error = error.message ?: "upload failed",
                )
            }
            setError(error.message ?: "Could not upload attachment")
        } finally {
            // The job entry is cleared on success, failure and cancellation alike.
            uploadJobs.remove(localId)
        }
    }

    private fun prepareUpload(attachment: PendingAttachment): UploadData {
        val extension = attachment.filename.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // The extension also counts, so an image that only reports a generic type is still
        // re-encoded.
        val isImage = attachment.mime.startsWith("image/") ||
            extension in setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif")
        if (isImage) {
            return prepareImage(attachment)
        }
        val bytes = appContext.contentResolver.openInputStream(attachment.uri)?.use { it.readBytes() }
            ?: error("could not read ${attachment.filename}")
        if (bytes.isEmpty()) {
            error("${attachment.filename} is empty")
        }
        // This limit is 20,971,520 bytes. Images never reach it because they return above.
        if (bytes.size > 20 * 1024 * 1024) {
            error("${attachment.filename} is larger than 20 MB")
        }
        return UploadData(attachment.filename, attachment.mime, bytes)
    }

    private fun prepareImage(attachment: PendingAttachment): UploadData {
        val source = ImageDecoder.createSource(appContext.contentResolver, attachment.uri)
        val rawBitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            val largest = maxOf(width, height)
            if (largest > 2048) {
                // For example, 4000x3000 gives a scale of 0.512 and 2048x1536. Very thin images
                // could round a side to 0, so each side is kept at least 1.
                val scale = 2048f / largest
                decoder.setTargetSize(
                    (width * scale).roundToInt().coerceAtLeast(1),
                    (height * scale).roundToInt().coerceAtLeast(1),
                )
            }
            // Software allocation is needed because the bitmap is drawn onto a software Canvas
            // below, which cannot draw hardware bitmaps.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // Flatten onto a white background before encoding as JPEG.
        val flatBitmap = Bitmap.createBitmap(rawBitmap.width, rawBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(flatBitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(rawBitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        rawBitmap.recycle()
        val output = ByteArrayOutputStream()
        flatBitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)
        flatBitmap.recycle()
        // "photo.png" becomes "photo.jpg". A name with no dot becomes "image.jpg", and so does a
        // name starting with a dot.
        val baseName = attachment.filename.substringBeforeLast('.', "image").ifBlank { "image" } + ".jpg"
        return UploadData(baseName, "image/jpeg", output.toByteArray())
    }

    private fun titleFrom(content: String, fallback: String = ""): String {
        val flat = content.replace(Regex("\\s+"), " ").trim().ifBlank {
            fallback.replace(Regex("\\s+"), " ").trim()
        }.ifBlank { "Attachment" }
        // A longer title keeps its first 60 characters, trimmed, plus "...", so at most 63.
        return if (flat.length <= 60) flat else flat.take(60).trimEnd() + "..."
    }

}
