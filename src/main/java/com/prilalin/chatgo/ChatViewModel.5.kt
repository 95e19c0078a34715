package com.prilalin.chatgo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val BuildVersionCode = 1796497047

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application
    private val settings = SettingsStore(application)
    private val api = ChatApi(
        baseUrlProvider = { settings.baseUrl },
        authTokenProvider = { settings.authToken },
    )

    private var searchJob: Job? = null

    val searchResults = androidx.compose.runtime.mutableStateListOf<ConversationSummary>()

    fun renameConversation(id: String, title: String) {
        val t = title.trim()
        if (t.isEmpty()) return
        viewModelScope.launch {
            try {
                api.renameConversation(id, t)
                val idx = conversations.indexOfFirst { it.id == id }
                if (idx >= 0) conversations[idx] = conversations[idx].copy(title = t)
                refreshConversations()
                if (searchQuery.isNotBlank()) updateSearchQuery(searchQuery)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { setError(e.message) }
        }
    }

    fun deleteConversation(id: String) {
        viewModelScope.launch {
            try {
                api.deleteConversation(id)
                if (id == conversationId) newChat()
                refreshConversations()
                if (searchQuery.isNotBlank()) updateSearchQuery(searchQuery)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setError(e.message)
            }
        }
    }

    fun openSettings() {
        setShowSettings(true)
    }

    fun updateSearchQuery(value: String) {
        searchQuery = value
        searchJob?.cancel()
        if (value.isBlank()) {
            searchResults.clear()
            setSearching(false)
            return
        }

        searchJob = viewModelScope.launch {
            // Debounce typing before hitting the server.
            delay(250)
            setSearching(true)
            try {
                val results = api.searchConversations(value.trim())
                if (searchQuery == value) {
                    searchResults.clear()
                    searchResults.addAll(results)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (searchQuery == value) setError(e.message)
            } finally {
                if (searchQuery == value) setSearching(false)
            }
        }
    }

    fun clearSearch() {
        searchJob?.cancel()
        searchQuery = ""
        searchResults.clear()
        setSearching(false)
    }

    /**
     * Asks the server whether a newer chat-go version is available. If so and install
     * permission is granted, downloads the APK into the app cache and hands it to the
     * system installer.
     */
    fun checkForUpdate() {
        if (updating) return
        if (settings.baseUrl.isBlank()) {
            setUpdateStatus("Set a server URL first.")
            return
        }
        viewModelScope.launch {
            updating = true
            setUpdateStatus("Checking for updates…")
            try {
                val info = api.latestAppVersion()
                if (info == null) {
                    setUpdateStatus("No update manifest found.")
                    return@launch
                }
                if (info.versionCode <= BuildVersionCode) {
                    setUpdateStatus("You're on the latest version (dev-709e196).")
                    return@launch
                }
                if (!UpdateInstaller.canInstall(appContext)) {
                    setUpdateStatus("Allow installs from chat-go, then tap Update again.")
                    UpdateInstaller.openInstallPermission(appContext)
                    return@launch
                }
                setUpdateStatus("Downloading ${info.versionName}…")
                val dest = File(File(appContext.cacheDir, "updates"), "chat-go-${info.versionCode}.apk")
                api.downloadUpdate(info, dest)
                setUpdateStatus("Opening installer…")
                UpdateInstaller.install(appContext, dest)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setUpdateStatus("Update failed: ${e.message}")
            } finally {
                updating = false
            }
        }
    }

}
