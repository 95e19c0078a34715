/*
 * Client for the chat server's HTTP API, covering conversations, messages, attachments, projects,
 * memories, settings, usage, push tokens and app updates. Most calls build their request through
 * request(), which adds the bearer token and a JSON content type, then run it as a blocking OkHttp
 * call inside withContext(Dispatchers.IO). Every response goes through check() before it is
 * parsed, so a non-2xx status becomes an ApiException. Bodies are read with org.json opt* getters,
 * so missing fields become defaults rather than errors. Message sending, editing and regeneration
 * return cold Flows built by stream(), which turns SSE frames into StreamEvent values through
 * emitEvent(). All calls share the one OkHttpClient and the ApiConfig.
 */
package com.prilalin.chatgo

import java.io.File
import java.net.URLEncoder
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

// Thin streaming client for the chat-go server API. Streams SSE
// (event: start|delta|done|error) via a blocking OkHttp response read on
// IO, exposed as a cold Flow so collectors (and cancellation) drive
// the request lifecycle.
class ChatApi(private val config: ApiConfig) {
    /**
     * Shared media type for every JSON request body this class sends.
     */
    internal val json = "application/json".toMediaType()
    /**
     * All calls share this client and therefore its connection pool. The timeouts below apply to
     * every call made here, including the non-streaming ones.
     */
    internal val client = OkHttpClient.Builder()
        // Finite connect timeout; no read timeout, so a long generation can
        // keep streaming as long as the body remains readable.
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Sends a GET to the bare base URL, since the path is empty, and returns its "name" field, or
     * "chat-go" when that field is absent.
     */
    suspend fun me(): String = withContext(Dispatchers.IO) {
        val req = request("").get().build()
        client.newCall(req).execute().use { resp ->
            check(resp)
            // A missing body becomes an empty string, which the JSONObject constructor rejects
            // with a JSONException, so the caller gets a parse error rather than the default name.
            JSONObject(resp.body?.string() ?: "").optString("name", "chat-go")
        }
    }

    // A usage window is null when it is missing or has no valid percentage.
    suspend fun usage(): UsageInfo = withContext(Dispatchers.IO) {
        val req = request("/v1/usage").get().build()
        client.newCall(req).execute().use { resp ->
            check(resp)
            // If the "usage" object is absent, all three windows come out null rather than the
            // call failing.
            val o = JSONObject(resp.body?.string() ?: "")
            val u = o.optJSONObject("usage")
            UsageInfo(
                rolling = u?.optJSONObject("rolling")?.let(::toMeter),
                weekly = u?.optJSONObject("weekly")?.let(::toMeter),
                monthly = u?.optJSONObject("monthly")?.let(::toMeter)
            )
        }
    }

    // Reads the version manifest served next to the APK. This request is
    // sent without the API token.
    suspend fun latestAppVersion(): UpdateInfo? = withContext(Dispatchers.IO) {
        // trimEnd avoids a double slash, so a base URL ending in "/api/" becomes
        // ".../api/chat-go-version.json".
        val manifestUrl = config.baseUrl.trimEnd('/') + "/chat-go-version.json"
        val req = Request.Builder().url(manifestUrl).get().build()
        client.newCall(req).execute().use { resp ->
            check(resp)
            val o = JSONObject(resp.body?.string() ?: "")
            val code = o.optInt("versionCode", 0)
            val apkUrl = o.optString("url")
            // A missing or non-positive versionCode, or a blank url, gives null, meaning no usable
            // update. The sha256 field may still be empty here.
            if (code <= 0 || apkUrl.isBlank()) null
            else UpdateInfo(
                versionName = o.optString("versionName"),
                versionCode = code,
                sha256 = o.optString("sha256"),
                url = apkUrl
            )
        }
    }

    /**
     * Streams the APK straight to disk and hashes it on the way, so the file is never held in
     * memory. The DigestInputStream updates the digest with every byte copyTo reads.
     */
    suspend fun downloadUpdate(info: UpdateInfo, destination: File): File =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(info.url).get().build()
            client.newCall(req).execute().use { resp ->
                check(resp)
                val body = resp.body ?: throw ApiException("update download was empty")
                val digest = MessageDigest.getInstance("SHA-256")
                DigestInputStream(body.byteStream(), digest).use { input ->
                    destination.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // Lowercase hex, two digits per byte, so byte 0x0a becomes "0a" and a SHA-256
                // digest gives 64 characters.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // The manifest value is trimmed and compared case-insensitively. An empty sha256
                // can never match the 64-character digest, so such an update is always rejected
                // and the written file is deleted.
                if (!actual.equals(info.sha256.trim(), ignoreCase = true)) {
                    destination.delete()
                    throw ApiException("update checksum mismatch")
                }
            }
            // Returned only after the checksum matched.
            destination
        }

    /**
     * Sends the token together with this build's version name. Only the status is checked and the
     * response body is ignored.
     */
    suspend fun registerPushToken(token: String, platform: String = "android") =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("platform", platform)
                .put("platform_token", token)
                .put("app_version", BuildConfig.VERSION_NAME)
            val req = request("/v1/push/tokens")
                .post(payload.toString().toRequestBody(json))
                .build()
            client.newCall(req).execute().use { check(it) }
        }

    /**
     * A missing percent reads as -1 and yields null. {"percent":0} still gives a meter at 0, while
     * {"status":"ok"} gives null.
     */
    private fun toMeter(o: JSONObject): UsageMeter? {
        val pct = o.optInt("percent", -1)
        if (pct < 0) return null
        return UsageMeter(
            status = o.optString("status", ""),
            percent = pct,
            resetsAt = o.optString("resetsAt")
        )
    }

    suspend fun createConversation(projectId: String? = null): String =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
            // With no project the body is just "{}".
            if (projectId != null) payload.put("project_id", projectId)
            val req = request("/v1/conversations")
                .post(payload.toString().toRequestBody(json))
                .build()
            client.newCall(req).execute().use { resp ->
                check(resp)
                // Returns "" if the response has no "id", instead of failing.
                JSONObject(resp.body?.string() ?: "").optString("id")
            }
        }

    // Loads the first conversation of the list together with its messages,
    // or null if there is none.
    suspend fun latestConversation(): Pair<String, List<UiMessage>>? =
        withContext(Dispatchers.IO) {
            // Asks for a single summary, then makes a second request for that conversation's
            // messages.
            val latest = listConversations(1).firstOrNull() ?: return@withContext null
            latest.id to getConversation(latest.id)
        }

    suspend fun listConversations(limit: Int = 50): List<ConversationSummary> =
        withContext(Dispatchers.IO) {
            val req = request("/v1/conversations?limit=$limit").get().build()
            client.newCall(req).execute().use { resp ->
                check(resp)
                val o = JSONObject(resp.body?.string() ?: "")
                parseConversationSummaries(o.optJSONArray("conversations"))
            }
        }

    // Searches the chat history.
    suspend fun searchConversations(query: String, limit: Int = 30): List<ConversationSummary> =
        withContext(Dispatchers.IO) {
            // Form encoding, so "a b&c" becomes "a+b%26c" and cannot break the query string.
            val encoded = URLEncoder.encode(query, "UTF-8")
            val req = request("/v1/conversations/search?q=$encoded&limit=$limit").get().build()
            client.newCall(req).execute().use { resp ->
                check(resp)
                val o = JSONObject(resp.body?.string() ?: "")
                parseConversationSummaries(o.optJSONArray("conversations"))
            }
        }

    /**
     * Shared by listing and search. Entries with a blank id are skipped, and a blank title shows
     * as "New chat". getJSONObject throws if an element is not an object.
     */
    internal fun parseConversationSummaries(array: JSONArray?): List<ConversationSummary> =
        if (array == null) emptyList()
        else buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val id = item.optString("id")
                if (id.isBlank()) continue
                add(
                    ConversationSummary(
                        id = id,
                        title = item.optString("title").ifBlank { "New chat" },
                        model = item.optString("model"),
                        updatedAt = item.optString("updated_at"),
                        snippet = item.optString("snippet"),
                        projectId = item.optString("project_id")
                    )
                )
            }
        }

    /**
     * Only builds the URL and sends nothing. The id is form-encoded, so "a/b" becomes "a%2Fb".
     */
    fun attachmentUrl(id: String): String =
        config.baseUrl.trimEnd('/') + "/v1/attachments/" + URLEncoder.encode(id, "UTF-8")

    suspend fun uploadAttachment(
        filename: String,
        mimeType: String,
        data: ByteArray,
        conversationId: String? = null
    ): AttachmentInfo = withContext(Dispatchers.IO) {
        // The filename goes both as its own form field and as the file part's filename. A blank
        // mimeType falls back to application/octet-stream.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("filename", filename)
            .addFormDataPart(
                "file",
                filename,
                data.toRequestBody((mimeType.takeIf { it.isNotBlank() } ?: "application/octet-stream").toMediaType())
            )
        if (!conversationId.isNullOrBlank()) {
            body.addFormDataPart("conversation_id", conversationId)
        }
        // Built directly instead of through request(), so no JSON Content-Type header is added.
        // OkHttp takes the multipart type and its boundary from the body.
        val req = Request.Builder()
            .url(config.baseUrl + "/v1/attachments")
            .header("Authorization", "Bearer ${config.token}")
            .post(body.build())
            .build()
        client.newCall(req).execute().use { resp ->
            check(resp)
            // If the "attachment" object is missing, it is parsed from an empty object, which
            // gives an empty id, filename "attachment" and kind "document".
            parseAttachment(JSONObject(resp.body?.string() ?: "").optJSONObject("attachment") ?: JSONObject())
        }
    }

    suspend fun deleteAttachment(id: String) = withContext(Dispatchers.IO) {
        val req = request("/v1/attachments/$id").delete().build()
        client.newCall(req).execute().use { check(it) }
    }

    /**
     * Returns the number of bytes written. contentLength() is -1 when the server gives no length.
     */
    suspend fun downloadAttachment(id: String, destination: File): Long = withContext(Dispatchers.IO) {
        val req = request("/v1/attachments/$id").get().build()
        client.newCall(req).execute().use { resp ->
            check(resp)
            val length = resp.body?.contentLength() ?: -1L
            resp.body?.byteStream()?.use { input ->
                destination.outputStream().use { output ->
                    val written = input.copyTo(output)
                    // Fails only when nothing was written and no positive length was announced.
                    // For example, 0 bytes with Content-Length 0 or with no length both throw
                    // "empty file".
                    if (written <= 0 && length <= 0) throw ApiException("empty file")
                    // The labelled return leaves the nested use blocks, which close both streams
                    // and the response on the way out.
                    return@withContext written
                }
            } ?: throw ApiException("empty file")
        }
    }

    suspend fun getConversation(id: String): List<UiMessage> = withContext(Dispatchers.IO) {
        val req = request("/v1/conversations/$id").get().build()
        client.newCall(req).execute().use { resp ->
            check(resp)
            val o = JSONObject(resp.body?.string() ?: "")
            parseMessages(o)
        }
    }

    /**
     * Only the status matters here; the response body is not read.
     */
    suspend fun renameConversation(id: String, title: String) = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("title", title)
        val req = request("/v1/conversations/$id")
            .patch(payload.toString().toRequestBody(json))
            .build()
        client.newCall(req).execute().use { resp -> check(resp) }
    }

    // Deletes the conversation on the server.
    suspend fun deleteConversation(id: String) = withContext(Dispatchers.IO) {
        val req = request("/v1/conversations/$id").delete().build()
        client.newCall(req).execute().use { resp -> check(resp) }
    }

    // Asks the server for a new reply and streams it.
    fun streamRegenerate(conversationId: String): Flow<StreamEvent> =
        stream("/v1/conversations/$conversationId/regenerate", "{}")

    // Edits the given message and streams the reply to the edited version.
    fun streamEdit(conversationId: String, messageId: String, content: String): Flow<StreamEvent> {
        // JSONObject escapes the content, so quotes and newlines in the edit are sent intact.
        val payload = JSONObject().put("content", content)
        return stream(
            "/v1/conversations/$conversationId/messages/$messageId/edit",
            payload.toString()
        )
    }

    // Switches the conversation to the given message version.
    suspend fun activateMessage(conversationId: String, messageId: String) = withContext(Dispatchers.IO) {
        // The endpoint takes no parameters, but the POST still needs a body, so "{}" is sent.
        val req = request("/v1/conversations/$conversationId/messages/$messageId/activate")
            .post("{}".toRequestBody(json))
            .build()
        client.newCall(req).execute().use { resp -> check(resp) }
    }

    // Sends a message and streams the assistant reply as it is generated.
    fun streamMessage(
        conversationId: String,
        content: String,
        attachmentIds: List<String> = emptyList()
    ): Flow<StreamEvent> {
        val payload = JSONObject().put("content", content)
        // The attachment_ids key is left out entirely when there are no attachments.
        if (attachmentIds.isNotEmpty()) {
            payload.put("attachment_ids", JSONArray(attachmentIds))
        }
        return stream("/v1/conversations/$conversationId/messages", payload.toString())
    }

    /**
     * Returns an empty list when "messages" is absent. A missing status reads as "complete" and a
     * missing branch_index as 0.
     */
    private fun parseMessages(detail: JSONObject): List<UiMessage> {
        val arr = detail.optJSONArray("messages") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                add(
                    UiMessage(
                        id = item.optString("id"),
                        role = item.optString("role"),
                        content = item.optString("content"),
                        status = item.optString("status", "complete"),
                        createdAt = item.optString("created_at"),
                        attachments = parseAttachments(item.optJSONArray("attachments")),
                        parentId = item.optString("parent_id"),
                        branchIds = parseStrings(item.optJSONArray("branch_ids")),
                        branchIndex = item.optInt("branch_index", 0)
                    )
                )
            }
        }
    }

    /**
     * Keeps the array order and drops blank entries, so branchIds holds no empty ids.
     */
    private fun parseStrings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val s = arr.optString(i)
                if (s.isNotBlank()) add(s)
            }
        }
    }

    private fun parseAttachments(arr: JSONArray?): List<AttachmentInfo> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                add(parseAttachment(item))
            }
        }
    }

    /**
     * When "kind" is blank it is derived from the MIME type. "image/png" gives "image", while
     * "application/pdf" or a blank mime gives "document".
     */
    internal fun parseAttachment(item: JSONObject): AttachmentInfo {
        val mime = item.optString("mime")
        return AttachmentInfo(
            id = item.optString("id"),
            filename = item.optString("filename", "attachment"),
            mime = mime,
            size = item.optLong("size", 0),
            kind = item.optString("kind").ifBlank {
                if (mime.startsWith("image/")) "image" else "document"
            },
            createdAt = item.optString("created_at")
        )
    }

    /**
     * A missing "projects" array returns an empty list early. The labelled return still closes the
     * response through use.
     */
    suspend fun listProjects(): List<ProjectInfo> = withContext(Dispatchers.IO) {
        val req = request("/v1/projects").get().build()
        client.newCall(req).execute().use { resp ->
            check(resp)
            val arr = JSONObject(resp.body?.string() ?: "").optJSONArray("projects")
                ?: return@withContext emptyList<ProjectInfo>()
            buildList {
                for (i in 0 until arr.length()) {
                    val it = arr.getJSONObject(i)
                    add(
                        ProjectInfo(
                            id = it.optString("id"),
                            name = it.optString("name"),
                            instructions = it.optString("instructions")
                        )
                    )
                }
            }
        }
    }

    /**
     * Reads the created project from the top-level fields of the response, not from a nested
     * object.
     */
    suspend fun createProject(name: String, instructions: String): ProjectInfo =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("name", name).put("instructions", instructions)
            val req = request("/v1/projects").post(payload.toString().toRequestBody(json)).build()
            client.newCall(req).execute().use { resp ->
                check(resp)
                val o = JSONObject(resp.body?.string() ?: "")
                ProjectInfo(o.optString("id"), o.optString("name"), o.optString("instructions"))
            }
        }

    /**
     * Sends both fields every time and returns the project as the server echoes it back.
     */
    suspend fun updateProject(id: String, name: String, instructions: String): ProjectInfo =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("name", name).put("instructions", instructions)
            val req = request("/v1/projects/$id").patch(payload.toString().toRequestBody(json)).build()
            client.newCall(req).execute().use { resp ->
                check(resp)
                val o = JSONObject(resp.body?.string() ?: "")
                ProjectInfo(o.optString("id"), o.optString("name"), o.optString("instructions"))
            }
        }

    suspend fun deleteProject(id: String) = withContext(Dispatchers.IO) {
        val req = request("/v1/projects/$id").delete().build()
        client.newCall(req).execute().use { resp -> check(resp) }
    }

    // Lists memories, filtered by project when projectId is given.
    suspend fun listMemories(projectId: String? = null): List<MemoryInfo> = withContext(Dispatchers.IO) {
        // A null projectId asks for the unfiltered list.
        val path = if (projectId == null) "/v1/memories" else "/v1/memories?project_id=$projectId"
        val req = request(path).get().build()
        client.newCall(req).execute().use { resp ->
            check(resp)
            val arr = JSONObject(resp.body?.string() ?: "").optJSONArray("memories")
                ?: return@withContext emptyList<MemoryInfo>()
            buildList {
                for (i in 0 until arr.length()) {
                    val it = arr.getJSONObject(i)
                    add(
                        MemoryInfo(
                            id = it.optString("id"),
                            text = it.optString("text"),
                            scope = it.optString("scope"),
                            source = it.optString("source"),
                            projectId = it.optString("project_id"),
                            pinned = it.optBoolean("pinned", false)
                        )
                    )
                }
            }
        }
    }

    /**
     * project_id is sent only when a project is given. The memory is read from top-level response
     * fields, with pinned defaulting to false.
     */
    suspend fun createMemory(projectId: String?, text: String): MemoryInfo =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("text", text)
            if (projectId != null) payload.put("project_id", projectId)
            val req = request("/v1/memories").post(payload.toString().toRequestBody(json)).build()
            client.newCall(req).execute().use { resp ->
                check(resp)
                val o = JSONObject(resp.body?.string() ?: "")
                MemoryInfo(
                    id = o.optString("id"),
                    text = o.optString("text"),
                    scope = o.optString("scope"),
                    source = o.optString("source"),
                    projectId = o.optString("project_id"),
                    pinned = o.optBoolean("pinned", false)
                )
            }
        }

    suspend fun deleteMemory(id: String) = withContext(Dispatchers.IO) {
        val req = request("/v1/memories/$id").delete().build()
        client.newCall(req).execute().use { resp -> check(resp) }
    }

    /**
     * Each suggestion is trimmed, and empty ones are dropped, so a whitespace-only entry never
     * reaches the caller.
     */
    suspend fun suggestMemories(conversationId: String): List<String> =
        withContext(Dispatchers.IO) {
            val req = request("/v1/conversations/$conversationId/memory-suggestions")
                .post("{}".toRequestBody(json))
                .build()
            client.newCall(req).execute().use { resp ->
                check(resp)
                val arr = JSONObject(resp.body?.string() ?: "").optJSONArray("suggestions")
                    ?: return@withContext emptyList<String>()
                buildList {
                    for (i in 0 until arr.length()) {
                        val s = arr.optString(i).trim()
                        if (s.isNotEmpty()) add(s)
                    }
                }
            }
        }

    // Account-level custom instructions.
    suspend fun customInstructions(): String = withContext(Dispatchers.IO) {
        val req = request("/v1/settings").get().build()
        client.newCall(req).execute().use { resp ->
            check(resp)
            // Returns "" when no instructions are stored.
            JSONObject(resp.body?.string() ?: "").optString("custom_instructions")
        }
    }

    suspend fun saveCustomInstructions(instructions: String) = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("custom_instructions", instructions)
        val req = request("/v1/settings").patch(payload.toString().toRequestBody(json)).build()
        client.newCall(req).execute().use { resp -> check(resp) }
    }

    /**
     * Each collection sends a new POST. flowOn runs this body on IO, so the blocking reads stay
     * off the collector's thread.
     */
    private fun stream(path: String, payload: String): Flow<StreamEvent> = flow {
        val req = request(path).post(payload.toRequestBody(json)).build()
        val call = client.newCall(req)
        val job = currentCoroutineContext()[Job]
        // Cancelling the coroutine cancels the OkHttp call. This is needed because a readUtf8Line
        // blocked on the socket would not notice cancellation, and the isActive check only runs
        // between lines.
        val cancellation = job?.invokeOnCompletion { call.cancel() }
        try {
            call.execute().use { resp ->
                check(resp)
                val src = resp.body?.source() ?: throw ApiException("empty response body")
                // A frame with no event line keeps the type "message", which emitEvent drops.
                var event = "message"
                val data = StringBuilder()
                while (currentCoroutineContext().isActive) {
                    val line = src.readUtf8Line() ?: break
                    // A blank line ends a frame, which is then dispatched and reset. For example,
                    // "event: delta", then "data: {\"text\":\"Hi\"}", then "" emits Delta("Hi").
                    if (line.isEmpty()) {
                        if (data.isNotEmpty()) emitEvent(event, data.toString())?.let { emit(it) }
                        event = "message"
                        data.clear()
                        continue
                    }
                    // Other lines, such as id: or lines starting with ":", are ignored.
                    if (line.startsWith("event:")) {
                        event = line.removePrefix("event:").trim()
                    } else if (line.startsWith("data:")) {
                        // Data lines are trimmed and appended with no separator, so "data:
                        // {\"a\":" followed by "data: 1}" rebuilds "{\"a\":1}".
                        data.append(line.removePrefix("data:").trim())
                    }
                }
                // Flush a final frame if the stream ended without a blank line.
                if (data.isNotEmpty()) emitEvent(event, data.toString())?.let { emit(it) }
            }
        } catch (e: ApiException) {
            // HTTP errors from check and a missing body reach the collector as a Failure item
            // instead of a thrown exception.
            emit(StreamEvent.Failure(e.message ?: "request failed"))
        } catch (e: Exception) {
            // After cancellation the call fails with an IOException. ensureActive rethrows the
            // cancellation instead, so no Failure is emitted for a stream the collector abandoned.
            // Malformed frame JSON from emitEvent still lands here as a Failure.
            currentCoroutineContext().ensureActive()
            emit(StreamEvent.Failure(e.message ?: "connection failed"))
        } finally {
            // Removes the handler once the call is finished, so the job no longer holds a
            // reference to the call.
            cancellation?.dispose()
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Returns null for unknown event types and for deltas with empty text, and stream() skips
     * those. Malformed JSON throws a JSONException.
     */
    private fun emitEvent(event: String, data: String): StreamEvent? =
        when (event) {
            "start" -> JSONObject(data).let {
                StreamEvent.Started(it.optString("message_id"), it.optString("parent_id"))
            }
            "delta" -> JSONObject(data).optString("text").takeIf { it.isNotEmpty() }?.let { StreamEvent.Delta(it) }
            "done" -> StreamEvent.Done(JSONObject(data).optString("status", "complete"))
            "error" -> StreamEvent.Failure(JSONObject(data).optString("error").ifBlank { "upstream error" })
            else -> null
        }

    /**
     * The path is appended to the base URL as it stands, so it must start with "/" or be empty.
     * Content-Type is set on GET and DELETE requests too.
     */
    internal fun request(path: String): Request.Builder =
        Request.Builder()
            .url(config.baseUrl + path)
            .header("Authorization", "Bearer ${config.token}")
            .header("Content-Type", "application/json")

    /**
     * The extension and the member both take a Response as their only JVM parameter, so the
     * extension needs its own JVM name for the two to coexist.
     */
    @JvmName("checkResponse")
    internal fun Response.check() = check(this)

    /**
     * Reads and consumes the error body and uses error.message when present.
     * {"error":{"message":"bad token"}} with status 401 gives ApiException("bad token", 401),
     * while a non-JSON 502 body gives "server returned HTTP 502".
     */
    internal fun check(resp: Response) {
        if (resp.isSuccessful) return
        val body = resp.body?.string() ?: ""
        val message = runCatching {
            JSONObject(body).optJSONObject("error")?.optString("message")
        }.getOrNull().orEmpty()
        throw ApiException(
            message.ifBlank { "server returned HTTP ${resp.code}" },
            resp.code
        )
    }
}
