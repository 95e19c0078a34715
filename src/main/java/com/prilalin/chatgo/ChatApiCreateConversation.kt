/*
 * Creates a conversation, optionally tied to a project, by posting JSON to /v1/conversations on
 * the IO dispatcher, and returns the id from the reply.
 */
package com.prilalin.chatgo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ChatApi.createConversation(projectId: String?): String = withContext(Dispatchers.IO) {
    val body = JSONObject()
    if (!projectId.isNullOrBlank()) body.put("project_id", projectId)
    val request = request("/v1/conversations").post(body.toString().toRequestBody(json)).build()
    client.newCall(request).execute().use { response ->
        response.check()
        val text = response.body?.string().orEmpty()
        val id = JSONObject(text).optString("id")
        // A missing id makes optString return an empty string, so a blank id is rejected here
        // rather than handed to callers.
        if (id.isBlank()) throw ApiException("server returned an empty conversation id")
        return@withContext id
    }
}
