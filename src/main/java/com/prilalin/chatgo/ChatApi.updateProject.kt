/*
 * Updates a project's name and instructions with a PATCH and builds a ProjectInfo from the JSON
 * the server sends back, all on the IO dispatcher.
 */
package com.prilalin.chatgo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun ChatApi.updateProject(id: String, name: String, instructions: String): ProjectInfo = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("name", name)
        .put("instructions", instructions)
        .toString()
        .toRequestBody(json)
    request("/v1/projects/$id")
        .patch(body)
        .build()
        .let { client.newCall(it) }
        .execute()
        .use { response ->
            check(response)
            // An empty or missing body becomes "", which makes the JSONObject constructor throw;
            // fields absent from the reply come back as empty strings.
            val value = JSONObject(response.body?.string().orEmpty())
            ProjectInfo(
                id = value.optString("id"),
                name = value.optString("name"),
                instructions = value.optString("instructions"),
            )
        }
}
