package com.prilalin.chatgo

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val uploadJobs = mutableMapOf<String, Job>()

    private val appContext: Application = application

    private val settings = SettingsStore(application)
    val messages = mutableStateListOf<UiMessage>()

    internal val pendingAttachments = mutableStateListOf<PendingAttachment>()

    private var streamJob: Job? = null

    internal val api = ChatApi(settings)

    fun loadUsage() {
        if (settings.token.isBlank()) return
        viewModelScope.launch {
            setUsageLoading(true)
            setUsageError(null)
            try {
                setUsage(api.usage())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setUsageError(e.message)
            } finally {
                setUsageLoading(false)
            }
        }
    }

    fun clearError() = setError(null)

    fun reportError(message: String) {
        setError(message)
    }

    fun stopStreaming() {
        if (!streaming) return
        // The in-flight message is marked partial before the job is cancelled, so it never stays
        // in the streaming state.
        messages.lastOrNull { it.status == "streaming" }?.id?.let { setStatus(it, "partial") }
        streaming = false
        val job = streamJob
        streamJob = null
        job?.cancel()
        refreshConversations()
    }

    fun dismissSettings() {
        setShowSettings(false)
    }

    fun saveSettings(
        baseUrl: String,
        token: String,
    ) {
        clearPendingAttachments()
        settings.baseUrl = baseUrl
        settings.token = token
        setShowSettings(false)
        reload()
        registerPush()
    }

    // --- Attachments (composer send-queue circles) ---------------------------------------------

    /**
     * Kick off background push registration; re-attempted after every saveSettings.
     * No-op when no token is set. Errors are swallowed so a failed registration never
     * breaks local chat.
     */
    fun registerPush() {
        if (settings.token.isBlank()) return
        viewModelScope.launch {
            val token = PushRegistration.token(appContext) ?: return@launch
            kotlin.runCatching { api.registerPushToken(token) }
        }
    }

    fun addAttachments(uris: List<Uri>) {
        // Without a token, settings are opened instead of queuing files.
        if (settings.token.isBlank()) {
            setShowSettings(true)
            return
        }
        if (uris.isEmpty()) return
        // The cap is 10 per message. For example, with 8 pending and 5 picked, room is 2: the
        // error is shown, but the first 2 are still added.
        val room = 10 - pendingAttachments.size
        if (room <= 0) {
            setError("At most 10 attachments are allowed per message.")
            return
        }
        if (uris.size > room) {
            setError("Only $room more attachment${if (room == 1) "" else "s"} can be added.")
        }
        for (uri in uris.take(room)) {
            val (filename, mime, size) = queryFile(uri)
            // nanoTime plus the URI hash keeps ids distinct even when the same URI is picked
            // twice.
            val localId = "local_att_${System.nanoTime()}_${uri.hashCode()}"
            pendingAttachments.add(
                PendingAttachment(
                    localId = localId,
                    uri = uri,
                    filename = filename,
                    contentType = mime,
                    sizeBytes = size,
                ),
            )
            // The job is kept by localId so that removing or clearing an attachment can cancel its
            // upload.
            uploadJobs[localId] = viewModelScope.launch { uploadPending(localId) }
        }
    }

    fun removePendingAttachment(localId: String) {
        val index = pendingAttachments.indexOfFirst { it.localId == localId }
        if (index < 0) return
        val item = pendingAttachments[index]
        // The upload is cancelled before the entry is dropped. Only items that already carry a
        // server id are deleted remotely.
        uploadJobs.remove(localId)?.cancel()
        pendingAttachments.removeAt(index)
        // Best-effort delete of an already-uploaded attachment; failures are ignored.
        item.id?.let { id ->
            viewModelScope.launch { kotlin.runCatching { api.deleteAttachment(id) } }
        }
    }

    fun clearPendingAttachments() {
        for (job in uploadJobs.values) job.cancel()
        uploadJobs.clear()
        // Server ids are collected before the list is cleared, since clearing loses them.
        val uploaded = pendingAttachments.mapNotNull { it.id }
        pendingAttachments.clear()
        for (id in uploaded) {
            viewModelScope.launch { kotlin.runCatching { api.deleteAttachment(id) } }
        }
    }

    /**
     * Attachment URL built off the raw `baseUrl` setting (trailing slash stripped).
     */
    fun attachmentUrl(id: String): String = settings.baseUrl.trimEnd('/') + "/v1/attachments/" + id

}
