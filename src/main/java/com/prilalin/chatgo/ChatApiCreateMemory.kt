/*
 * Saves a memory text, optionally under a project, by posting JSON to /v1/memories on the IO
 * dispatcher, and maps the reply to a MemoryInfo.
 */
package com.prilalin.chatgo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ChatApi.createMemory(text: String, projectId: String?): MemoryInfo = withContext(Dispatchers.IO) {
    val body = JSONObject().put("text", text)
    // A null or blank projectId leaves project_id out of the body entirely.
    if (!projectId.isNullOrBlank()) body.put("project_id", projectId)
    val request = request("/v1/memories").post(body.toString().toRequestBody(json)).build()
    client.newCall(request).execute().use { response ->
        response.check()
        val item = JSONObject(response.body?.string().orEmpty())
        // Missing reply fields become empty strings, and an empty id is not rejected.
        return@withContext MemoryInfo(item.optString("id"), item.optString("project_id"), item.optString("text"))
    }
}
