package com.prilalin.chatgo

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ChatApi()

    // ---- Chat state ----

    val messages = mutableStateListOf<UiMessage>()
    val conversations = mutableStateListOf<ConversationSummary>()
    val globalMemories = mutableStateListOf<MemoryInfo>()
    val projectMemories = mutableStateListOf<MemoryInfo>()
    private var streamJob: Job? = null
    private var loadJob: Job? = null
    private var loadGeneration = 0

    fun deleteGlobalMemory(id: String) {
        viewModelScope.launch {
            // The entry is removed only after the server delete succeeds; on failure the list
            // stays as it was.
            try { api.deleteMemory(id); globalMemories.removeAll { it.id == id } }
            catch (ce: kotlinx.coroutines.CancellationException) { throw ce }
            catch (e: Exception) { error = e.message }
        }
    }

    /** Fetch a project's own memories into [projectMemories] (cleared when no project). */
    fun loadProjectMemories(projectID: String?) {
        if (projectID.isNullOrBlank()) { projectMemories.clear(); return }
        viewModelScope.launch {
            try {
                val mems = api.listMemories(projectID)
                // Cleared only after the fetch returns, so the old list stays visible while
                // loading.
                projectMemories.clear(); projectMemories.addAll(mems)
            } catch (ce: kotlinx.coroutines.CancellationException) { throw ce }
            catch (e: Exception) { error = e.message }
        }
    }

    fun addProjectMemory(projectID: String, text: String) {
        // Blank or whitespace-only text never reaches the API.
        val clean = text.trim(); if (clean.isEmpty()) return
        viewModelScope.launch {
            try { val m = api.createMemory(projectID, clean); projectMemories.add(m) }
            catch (ce: kotlinx.coroutines.CancellationException) { throw ce }
            catch (e: Exception) { error = e.message }
        }
    }

    fun deleteProjectMemory(id: String) {
        viewModelScope.launch {
            try { api.deleteMemory(id); projectMemories.removeAll { it.id == id } }
            catch (ce: kotlinx.coroutines.CancellationException) { throw ce }
            catch (e: Exception) { error = e.message }
        }
    }

    fun selectConversation(id: String, force: Boolean = false) {
        // Reselecting the shown chat is a no-op unless forced; an empty transcript always reloads,
        // so a failed load can be retried.
        if (!force && id == conversationId && messages.isNotEmpty()) return
        // Switching to another chat discards any staged attachments.
        clearPendingAttachments()
        // Leave any find-in-chat so it doesn't index the newly loaded conversation.
        clearSearch()
        // Tear down any in-flight stream tied to the previous conversation so it
        // doesn't write into the newly loaded transcript.
        streamJob?.cancel()
        streamJob = null
        streaming = false
        // Cancel a pending load.
        loadJob?.cancel()
        conversationId = id
        messages.clear()
        // Bumped before launching so any older load still running sees a mismatched generation and
        // drops its result, even if its cancellation lands after the fetch returns.
        val gen = ++loadGeneration
        loadJob = viewModelScope.launch {
            loadingConversation = true
            error = null
            try {
                val loaded = api.getConversation(id)
                // Only apply if this is still the selected conversation.
                if (gen == loadGeneration) messages.addAll(loaded)
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce                            // never swallow coroutine cancellation
            } catch (e: Exception) {
                if (gen == loadGeneration) {
                    // A 404 means the conversation no longer exists: drop the dead
                    // entry and ID.
                    if (e is ApiException && e.status == 404) {
                        // On 404 the dead entry is dropped locally first, then the list is
                        // refetched from the server.
                        conversations.removeAll { it.id == id }
                        conversationId = null
                        messages.clear()
                        error = "That conversation no longer exists."
                        refreshConversations()
                    } else error = e.message
                }
            } finally {
                // Only the newest load clears the flag, so a superseded load finishing late can't
                // hide the spinner of the current one.
                if (gen == loadGeneration) loadingConversation = false
            }
        }
    }

    fun newChat() {
        // Discard any staged attachments from the chat being abandoned.
        clearPendingAttachments()
        // Leave any find-in-chat so it doesn't linger on the fresh chat.
        clearSearch()
        // Cancel any in-flight send/stream so it doesn't write into the cleared
        // transcript, then reset the streaming flag.
        streamJob?.cancel()
        streamJob = null
        loadJob?.cancel()
        // Cancellation is cooperative, so the generation bump is what actually keeps a late
        // pending result out of the fresh chat.
        loadGeneration++   // invalidate any pending load
        conversationId = null
        messages.clear()
        error = null
        streaming = false
        loadingConversation = false
    }

}
