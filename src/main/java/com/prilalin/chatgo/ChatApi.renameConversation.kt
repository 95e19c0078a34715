/*
 * Renames a conversation by sending a PATCH to that conversation's path with only the new title in
 * the JSON body, then hands the response to check and returns nothing.
 */
package com.prilalin.chatgo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun ChatApi.renameConversation(id: String, title: String) = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("title", title)
        .toString()
        .toRequestBody(json)
    request("/v1/conversations/$id")
        .patch(body)
        .build()
        .let { client.newCall(it) }
        .execute()
        .use { response -> check(response) }
}
