package com.prilalin.chatgo

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Excerpt: this file shows part of the class ChatViewModel. It holds the actions that run
// in the view model scope: deleting a project, suggesting and saving memories, and loading
// and saving custom instructions. The members it uses that other parts declare are:
//   val globalMemories: SnapshotStateList<MemoryInfo>
//   val projectMemories: SnapshotStateList<MemoryInfo>
//   var selectedProjectId: String?
//   private var customInstructions: String
//   private var suggestingMemories: Boolean
//   internal fun setError(s: String?)
//   fun refreshConversations()
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsStore(application)
    internal val api = ChatApi(application)

    val projects = mutableStateListOf<ProjectInfo>()
    val memorySuggestions = mutableStateListOf<String>()

    fun deleteProject(id: String) {
        viewModelScope.launch {
            try {
                api.deleteProject(id)
                projects.removeAll { it.id == id }
                // The selection is cleared before refreshConversations runs, so it no longer names
                // the removed project.
                if (selectedProjectId == id) {
                    selectedProjectId = null
                }
                refreshConversations()
                // The project memories are cleared only when they belong to the deleted project,
                // judged by the first entry. An empty list is left alone.
                if (projectMemories.firstOrNull()?.projectId == id) {
                    projectMemories.clear()
                }
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets the coroutine stop when the scope is cancelled
                // instead of reporting it through setError.
                throw e
            } catch (e: Exception) {
                setError(e.message)
            }
        }
    }

    /** Requests memory suggestions for a conversation and shows them for review. */
    fun suggestMemories(conversationId: String) {
        if (settings.token.isBlank()) return
        // Old suggestions and the busy flag change at once, before the request starts.
        memorySuggestions.clear()
        suggestingMemories = true
        viewModelScope.launch {
            try {
                val suggested = api.suggestMemories(conversationId)
                memorySuggestions.addAll(suggested)
                if (suggested.isEmpty()) {
                    setError("No new memories were suggested.")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setError(e.message)
            } finally {
                // This resets the flag on success, failure and cancellation alike.
                suggestingMemories = false
            }
        }
    }

    fun clearMemorySuggestions() {
        memorySuggestions.clear()
        suggestingMemories = false
    }

    fun saveSuggestedMemories(texts: List<String>, projectId: String?) {
        if (texts.isEmpty()) return
        viewModelScope.launch {
            try {
                // Memories are created one at a time. If one fails, the earlier ones stay in the
                // lists and the suggestions are not cleared.
                for (text in texts) {
                    val memory = api.createMemory(projectId, text)
                    if (projectId == null) {
                        globalMemories.add(memory)
                    } else {
                        projectMemories.add(memory)
                    }
                }
                memorySuggestions.clear()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setError(e.message)
            }
        }
    }

    /** Loads the custom instructions and the global memories. */
    fun loadGlobalPersonalization() {
        if (settings.token.isBlank()) return
        viewModelScope.launch {
            try {
                customInstructions = api.customInstructions()
                val memories = api.listMemories(null)
                // The list is cleared only after the fetch succeeds, so a failed load keeps the
                // current entries. customInstructions may already be updated by then.
                globalMemories.clear()
                globalMemories.addAll(memories)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setError(e.message)
            }
        }
    }

    fun saveCustomInstructions(instructions: String) {
        viewModelScope.launch {
            try {
                api.saveCustomInstructions(instructions.trim())
                // The local copy changes only after the server accepts the same trimmed text.
                customInstructions = instructions.trim()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setError(e.message)
            }
        }
    }

    fun addGlobalMemory(text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        viewModelScope.launch {
            try {
                val memory = api.createMemory(null, clean)
                globalMemories.add(memory)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setError(e.message)
            }
        }
    }
}
