package com.prilalin.chatgo

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext: Application = application
    private val settings = SettingsStore(application)
    private val api = ChatApi(settings)

    private val messages: SnapshotStateList<UiMessage> = mutableStateListOf()
    private val pendingAttachments: SnapshotStateList<PendingAttachment> = mutableStateListOf()
    private val uploadJobs = mutableMapOf<String, Job>()
    private var streamJob: Job? = null

    fun openAttachment(attachment: AttachmentInfo) {
        if (attachment.id.isBlank()) return
        viewModelScope.launch {
            try {
                val directory = File(appContext.cacheDir, "attachments").apply { mkdirs() }
                // Only keep characters that are safe in a cache file name.
                val safeName = attachment.filename.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "attachment" }
                // The id prefix keeps attachments that share a filename apart, for example "report
                // (1).pdf" stored as "<id>-report__1_.pdf".
                val destination = File(directory, "${attachment.id}-$safeName")
                api.downloadAttachment(attachment.id, destination)
                val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", destination)
                val mime = attachment.mime.ifBlank { "*/*" }
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(intent)
            } catch (caught: CancellationException) {
                // Rethrow so cancelling the scope ends the coroutine instead of being reported to
                // the user as a failed open.
                throw caught
            } catch (caught: Exception) {
                error = "Could not open ${attachment.filename}: ${caught.message}"
            }
        }
    }

    fun send(text: String) {
        val content = text.trim()
        if (streaming) return
        if (settings.token.isBlank()) {
            showSettings = true
            return
        }
        // Uploading is checked before failures, so an attachment that is still uploading reports
        // the wait message.
        if (pendingAttachments.any { it.uploading }) {
            error = "Wait for attachments to finish uploading."
            return
        }
        val failed = pendingAttachments.firstOrNull { it.error != null }
        if (failed != null) {
            error = "Remove or retry ${failed.filename} before sending."
            return
        }
        // Only uploaded attachments with a server id are sent; at this point none are uploading or
        // failed.
        val ready = pendingAttachments.filter { it.id != null }
        if (content.isEmpty() && ready.isEmpty()) return

        val userMessage = UiMessage(
            id = "local_user_${System.nanoTime()}",
            role = "user",
            content = content,
            createdAt = Instant.now().toString(),
            attachments = ready.map {
                AttachmentInfo(
                    id = it.id.orEmpty(),
                    filename = it.filename,
                    mime = it.mime,
                    size = it.size,
                    kind = if (it.mime.startsWith("image/")) "image" else "document",
                )
            },
        )
        val assistantMessage = UiMessage(
            id = "local_assistant_${System.nanoTime()}",
            role = "assistant",
            content = "",
            status = "streaming",
            createdAt = Instant.now().toString(),
        )
        // Captured before pendingAttachments is cleared below, since the coroutine runs later.
        val sentAttachmentIds = ready.mapNotNull { it.id }
        val fallbackTitle = ready.firstOrNull()?.filename.orEmpty()
        // Taken now, so changing the selected project during the send does not move this message.
        val targetProjectId = selectedProjectId.orEmpty()
        messages += userMessage
        messages += assistantMessage
        pendingAttachments.clear()
        // Nothing is uploading here, so dropping the jobs cancels no work.
        uploadJobs.clear()
        streaming = true
        error = null
        val localUserId = userMessage.id
        // Updated while streaming once the server assigns the reply its own id.
        var assistantId = assistantMessage.id

        streamJob = viewModelScope.launch {
            try {
                val activeConversationId =
                    conversationId ?: api.createConversation(targetProjectId).also {
                        conversationId = it
                        conversations.add(
                            0,
                            ConversationSummary(it, titleFrom(content, fallbackTitle), "", "", projectId = targetProjectId),
                        )
                    }

                api.streamMessage(activeConversationId, content, sentAttachmentIds).collect { event ->
                    when (event) {
                        is StreamEvent.User -> messages.replace(localUserId) { it.copy(id = event.id) }
                        is StreamEvent.Start -> {
                            // Rename first, then switch assistantId, so the lookup still finds the
                            // local id and later tokens go to the server id.
                            messages.replace(assistantId) { it.copy(id = event.id) }
                            assistantId = event.id
                        }
                        is StreamEvent.Token -> messages.replace(assistantId) {
                            it.copy(content = it.content + event.text, status = "streaming")
                        }
                        is StreamEvent.Tool -> messages.replace(assistantId) {
                            it.copy(status = "Using ${event.name}")
                        }
                        is StreamEvent.Complete -> {
                            messages.replace(assistantId) {
                                it.copy(id = event.id, status = "complete")
                            }
                            assistantId = event.id
                        }
                        is StreamEvent.Error -> {
                            error = event.message
                            messages.replace(assistantId) {
                                it.copy(status = "error", error = event.message)
                            }
                        }
                    }
                }
                // A stream that ends without Complete still leaves the reply finished; an error
                // status is left as it is.
                if (statusOf(assistantId) == "streaming") {
                    setStatus(assistantId, "complete")
                }
            } catch (caught: Exception) {
                // Cancellation must propagate; only real failures mark the reply as an error. The
                // finally block still resets streaming.
                if (caught is CancellationException) throw caught
                error = caught.message
                setStatus(assistantId, "error")
            } finally {
                streaming = false
                refreshConversations()
            }
        }
    }
}
