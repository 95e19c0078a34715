package com.prilalin.chatgo

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel(application: Application, private val api: ChatApi) : AndroidViewModel(application) {
    private val messages: SnapshotStateList<UiMessage> = mutableStateListOf()

    private var streamJob: Job? = null


    fun regenerate() {
        if (streaming) return
        val cid = conversationId ?: return
        val lastUser = messages.indexOfLast { it.role == "user" }
        if (lastUser < 0) return
        // Drop everything after the last user message.
        while (messages.size > lastUser + 1) messages.removeAt(messages.lastIndex)
        // nanoTime keeps the local placeholder id distinct from earlier placeholders.
        val assistant = UiMessage(id = "local_assistant_${System.nanoTime()}", role = "assistant", content = "", status = "streaming", createdAt = Instant.now().toString())
        messages.add(assistant)
        streaming = true
        error = null
        // Shared with the collector, which may update the id.
        val id = Ref.ObjectRef<String>()
        id.element = assistant.id
        streamJob = viewModelScope.launch {
            try {
                api.streamRegenerate(cid).collect(RegenerateCollector(this@ChatViewModel, id))
                // Reads id.element, not assistant.id, because the collector may have renamed the
                // row. Only a still-streaming row becomes complete, so a status the collector set
                // is kept.
                if (statusOf(id.element) == "streaming") setStatus(id.element, "complete")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
                setStatus(id.element, "error")
            } finally {
                streaming = false
                refreshConversations()
                streamJob = null
                selectConversation(cid, force = true)
            }
        }
    }

    fun editMessage(messageId: String, text: String) {
        val content = text.trim()
        if (content.isEmpty() || streaming) return
        val cid = conversationId ?: return
        val index = messages.indexOfFirst { it.id == messageId }
        if (index < 0) return
        // Optimistic edit: fold in the new content and drop everything after it.
        messages[index] = messages[index].copy(content = content, status = "complete", alternatives = emptyList())
        // Anything after the edited message is removed before the new reply is appended at index +
        // 1.
        while (messages.size > index + 1) messages.removeAt(messages.lastIndex)
        val assistant = UiMessage(id = "local_assistant_${System.nanoTime()}", role = "assistant", content = "", status = "streaming", createdAt = Instant.now().toString())
        messages.add(assistant)
        streaming = true
        error = null
        // Shared with the collector, which may update the id.
        val id = Ref.ObjectRef<String>()
        id.element = assistant.id
        streamJob = viewModelScope.launch {
            try {
                api.streamEdit(cid, messageId, content).collect(EditCollector(this@ChatViewModel, index, id))
                // Same id indirection and status rule as in regenerate.
                if (statusOf(id.element) == "streaming") setStatus(id.element, "complete")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
                setStatus(id.element, "error")
            } finally {
                streaming = false
                refreshConversations()
                streamJob = null
                selectConversation(cid, force = true)
            }
        }
    }

    fun switchBranch(messageId: String) {
        if (streaming) return
        val cid = conversationId ?: return
        viewModelScope.launch {
            try {
                api.activateMessage(cid, messageId)
                selectConversation(cid, force = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
            }
        }
    }

    internal fun replaceMessageId(oldId: String, newId: String) {
        // Unknown ids are ignored, so a late rename after the list changes does nothing.
        if (oldId == newId) return
        val index = messages.indexOfFirst { it.id == oldId }
        if (index >= 0) messages[index] = messages[index].copy(id = newId)
    }

    internal fun appendTo(id: String, delta: String) {
        val index = messages.indexOfFirst { it.id == id }
        // Replacing the element with a copy, rather than mutating it, is what makes the
        // SnapshotStateList report the change.
        if (index >= 0) messages[index] = messages[index].copy(content = messages[index].content + delta)
    }

    internal fun setStatus(id: String, status: String) {
        val index = messages.indexOfFirst { it.id == id }
        if (index >= 0) messages[index] = messages[index].copy(status = status)
    }

    private fun statusOf(id: String): String? = messages.firstOrNull { it.id == id }?.status
}
