package com.prilalin.chatgo

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application
    val settings = SettingsStore(application)
    private val api = ChatApi(settings)
    val messages = mutableStateListOf<UiMessage>()
    val conversations = mutableStateListOf<ConversationSummary>()
    val searchResults = mutableStateListOf<ConversationSummary>()
    val projects = mutableStateListOf<ProjectInfo>()
    val pendingAttachments = mutableStateListOf<PendingAttachment>()
    var selectedProjectId by mutableStateOf<String?>(null)
        private set
    var customInstructions by mutableStateOf("")
        private set
    var loadingProjects by mutableStateOf(false)
        private set
    val globalMemories = mutableStateListOf<MemoryInfo>()
    val projectMemories = mutableStateListOf<MemoryInfo>()
    val memorySuggestions = mutableStateListOf<String>()
    var suggestingMemories by mutableStateOf(false)
        private set
    var searchQuery by mutableStateOf("")
        private set
    var searching by mutableStateOf(false)
        private set
    var usage by mutableStateOf<UsageInfo?>(null)
        private set
    var usageLoading by mutableStateOf(false)
        private set
    var usageError by mutableStateOf<String?>(null)
        private set
    var updateStatus by mutableStateOf<String?>(null)
        private set
    var updating by mutableStateOf(false)
        private set
    var conversationId by mutableStateOf<String?>(null)
        private set
    var streaming by mutableStateOf(false)
        private set
    var loadingConversation by mutableStateOf(false)
        private set
    var loadingConversations by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var showSettings by mutableStateOf(false)
        private set
    private var streamJob: Job? = null
    private var loadJob: Job? = null
    private var loadGeneration = 0
    private var searchJob: Job? = null
    private val uploadJobs = mutableMapOf<String, Job>()

    init {
        reload()
        registerPush()
    }

    fun reload() {
        // Without a token there is nothing to load, so open the settings instead.
        if (settings.token.isBlank()) {
            showSettings = true
            return
        }
        // Both jobs are cancelled first so an old stream or load cannot write into the lists that
        // are about to be replaced.
        streamJob?.cancel()
        loadJob?.cancel()
        // Cleared here because the stream job was just cancelled.
        streaming = false
        viewModelScope.launch {
            loadingConversations = true
            loadingProjects = true
            error = null
            try {
                // Projects load before conversations, so if listing projects fails the
                // conversation list is left as it was.
                val loadedProjects = api.listProjects()
                projects.clear()
                projects.addAll(loadedProjects)
                val items = api.listConversations()
                conversations.clear()
                conversations.addAll(items)
                // An empty list starts a new chat; otherwise the first conversation is opened.
                if (items.isEmpty()) newChat() else selectConversation(items.first().id, force = true)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = failure.message
            } finally {
                loadingConversations = false
                loadingProjects = false
            }
        }
    }

}
