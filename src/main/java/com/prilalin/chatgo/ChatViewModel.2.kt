package com.prilalin.chatgo

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsStore(application)
    private val api = ChatApi(settings)

    val conversations = mutableStateListOf<ConversationSummary>()

    fun refreshConversations() {
        // Without a token no request is made and the list stays as it is.
        if (settings.token.isBlank()) return
        viewModelScope.launch {
            loadingConversations = true
            try {
                val loaded = api.listConversations()
                // The list is replaced only after the fetch succeeds, so a failed load keeps the
                // previous entries.
                conversations.clear()
                conversations.addAll(loaded)
            } catch (error: Exception) {
                // Cancellation must propagate, or a cancelled scope would be caught by the handler
                // and reported as an error.
                if (error is CancellationException) throw error
                this@ChatViewModel.error = error.message
            } finally {
                // Runs on success, failure and cancellation, so the flag never stays set.
                loadingConversations = false
            }
        }
    }

    fun refreshProjects() {
        if (settings.token.isBlank()) return
        viewModelScope.launch {
            loadingProjects = true
            try {
                val loaded = api.listProjects()
                projects.clear()
                projects.addAll(loaded)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                this@ChatViewModel.error = error.message
            } finally {
                loadingProjects = false
            }
        }
    }

    fun visibleConversations(): List<ConversationSummary> {
        val projectId = selectedProjectId
            ?: return conversations
        return conversations.filter { it.projectId == projectId }
    }

    fun selectProject(projectID: String?) {
        selectedProjectId = projectID
        clearSearch()
        // Start a new chat when the open conversation does not belong to the chosen project.
        val currentConversation = conversations.firstOrNull { it.id == conversationId }
        // An unknown or missing open conversation also starts a new chat; clearing the project
        // never does.
        if (projectID != null && currentConversation?.projectId != projectID) {
            newChat()
        }
    }

    fun createProject(name: String, instructions: String) {
        val cleanName = name.trim()
        // A blank name is ignored silently, with no error set.
        if (cleanName.isEmpty()) return
        viewModelScope.launch {
            try {
                val project = api.createProject(cleanName, instructions.trim())
                projects.add(0, project)
                selectedProjectId = project.id
                newChat()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                this@ChatViewModel.error = error.message
            }
        }
    }

    fun updateProject(id: String, name: String, instructions: String) {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return
        viewModelScope.launch {
            try {
                val updated = api.updateProject(id, cleanName, instructions.trim())
                val index = projects.indexOfFirst { it.id == id }
                // If the project vanished meanwhile, the server result is dropped.
                if (index >= 0) projects[index] = updated
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                this@ChatViewModel.error = error.message
            }
        }
    }
}
