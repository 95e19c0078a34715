/*
 * Fetches the memory list, optionally limited to one project, with a blocking GET on the IO
 * dispatcher and maps each entry of the reply's memories array to a MemoryInfo.
 */
package com.prilalin.chatgo

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun ChatApi.listMemories(projectId: String?): List<MemoryInfo> = withContext(Dispatchers.IO) {
    // A null or blank projectId, such as " ", sends no query at all; otherwise the id is
    // URL-encoded, so "a b" goes out as a+b.
    val query = if (projectId.isNullOrBlank()) "" else "?project_id=${URLEncoder.encode(projectId, "UTF-8")}"
    request("/v1/memories$query")
        .get()
        .build()
        .let { client.newCall(it) }
        .execute()
        .use { response ->
            check(response)
            val root = JSONObject(response.body?.string().orEmpty())
            // A reply without a memories array gives an empty list, and optString fills absent
            // fields with empty strings.
            val array = root.optJSONArray("memories") ?: return@use emptyList()
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.getJSONObject(index)
                    add(
                        MemoryInfo(
                            id = value.optString("id"),
                            projectId = value.optString("project_id"),
                            text = value.optString("text"),
                        ),
                    )
                }
            }
        }
}
