/*
 * Saves the custom instructions with a PUT of a one-field JSON body to the settings path on the IO
 * dispatcher; the response goes to check and its body is ignored.
 */
package com.prilalin.chatgo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun ChatApi.saveCustomInstructions(instructions: String) = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("custom_instructions", instructions)
        .toString()
        .toRequestBody(json)
    request("/v1/settings")
        .put(body)
        .build()
        .let { client.newCall(it) }
        .execute()
        .use { response -> check(response) }
}
