/*
 * Registers a push token and its platform label by POSTing them as a JSON object on the IO
 * dispatcher, then hands the response to check without reading its body.
 */
package com.prilalin.chatgo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun ChatApi.registerPushToken(token: String, platform: String) = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("token", token)
        .put("platform", platform)
        .toString()
        .toRequestBody(json)
    request("/v1/push/register")
        .post(body)
        .build()
        .let { client.newCall(it) }
        .execute()
        .use { response -> check(response) }
}
