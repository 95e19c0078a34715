/*
 * Uploads one file as a multipart form POST, with an optional conversation id field, and turns the
 * JSON reply into an AttachmentInfo through parseAttachment.
 */
package com.prilalin.chatgo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun ChatApi.uploadAttachment(filename: String, data: ByteArray, mimeType: String, conversationId: String?): AttachmentInfo = withContext(Dispatchers.IO) {
    val multipart = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", filename, data.toRequestBody(mimeType.toMediaTypeOrNull()))
        .apply {
            // A null or blank id adds no field.
            if (!conversationId.isNullOrBlank()) {
                addFormDataPart("conversation_id", conversationId)
            }
        }
        .build()
    request("/v1/attachments")
        .post(multipart)
        .build()
        .let { client.newCall(it) }
        .execute()
        .use { response ->
            check(response)
            parseAttachment(JSONObject(response.body?.string().orEmpty()))
        }
}
