/*
 * Creates a project from a name and instructions by posting JSON to /v1/projects on the IO
 * dispatcher, and returns the reply's fields as a ProjectInfo.
 */
package com.prilalin.chatgo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ChatApi.createProject(name: String, instructions: String): ProjectInfo = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("name", name)
        .put("instructions", instructions)
    val request = request("/v1/projects").post(body.toString().toRequestBody(json)).build()
    client.newCall(request).execute().use { response ->
        response.check()
        // An empty or non-JSON body makes the JSONObject constructor throw JSONException instead
        // of ApiException.
        val item = JSONObject(response.body?.string().orEmpty())
        return@withContext ProjectInfo(item.optString("id"), item.optString("name"), item.optString("instructions"))
    }
}
