/*
 * Searches conversations by text and returns summaries parsed from the reply's results array,
 * running the blocking call on the IO dispatcher.
 */
package com.prilalin.chatgo

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun ChatApi.searchConversations(query: String, limit: Int): List<ConversationSummary> = withContext(Dispatchers.IO) {
    // Encoding keeps spaces or & in the query from breaking the query string; limit is sent
    // exactly as given.
    val encoded = URLEncoder.encode(query, "UTF-8")
    request("/v1/search?q=$encoded&limit=$limit")
        .get()
        .build()
        .let { client.newCall(it) }
        .execute()
        .use { response ->
            check(response)
            val json = JSONObject(response.body?.string().orEmpty())
            json.optJSONArray("results").let(::parseConversationSummaries)
        }
}
