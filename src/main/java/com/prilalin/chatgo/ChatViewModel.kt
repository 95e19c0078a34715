/*
 * Holds the chat screen's state as Compose-observable fields and lists, and changes it from
 * coroutines in viewModelScope that call ChatApi. The state covers projects, conversations, the
 * open transcript, search, custom instructions and memories, staged attachments, usage and app
 * updates. Most server calls follow one pattern: coroutine cancellation is rethrown, any other
 * exception's message goes into error or a dedicated field, and the busy flag is reset in finally.
 * Switching conversations cancels streamJob and loadJob and bumps loadGeneration, so a late
 * response cannot write into a different transcript. Attachments are staged in pendingAttachments,
 * each uploaded by its own job in uploadJobs, and send consumes them. Most actions return early,
 * or open settings, while no token is set.
 */
package com.prilalin.chatgo

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * checkForUpdate compares this against the server's versionCode and offers an update only when the
 * server's number is strictly greater.
 */
const val BuildVersionCode = BuildConfig.VERSION_CODE

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The Application context serves the content resolver, the cache directory and startActivity;
     * starting an activity from it needs FLAG_ACTIVITY_NEW_TASK, which openAttachment adds.
     */
    private val appContext = application
    /**
     * token and baseUrl are read from this store at the moment of each call, and saveSettings
     * writes both before reloading.
     */
    val settings = SettingsStore(application)
    internal val api = ChatApi(settings)
    /**
     * Transcript of the open conversation; freshly sent messages carry local_user_ or
     * local_assistant_ ids until replaceMessageId swaps in another id.
     */
    val messages = mutableStateListOf<UiMessage>()
    val conversations = mutableStateListOf<ConversationSummary>()
    val searchResults = mutableStateListOf<ConversationSummary>()
    val projects = mutableStateListOf<ProjectInfo>()
    /**
     * addAttachments caps this list at 10 entries; send clears it once the message goes out.
     */
    val pendingAttachments = mutableStateListOf<PendingAttachment>()
    /**
     * null means no project filter, so visibleConversations returns every conversation.
     */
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
    internal fun setError(s: String?) { error = s }
    internal fun setShowSettings(value: Boolean) { showSettings = value }
    internal fun setSearching(value: Boolean) { searching = value }
    internal fun setUpdateStatus(value: String?) { updateStatus = value }
    internal fun setUsage(value: UsageInfo?) { usage = value }
    internal fun setUsageLoading(value: Boolean) { usageLoading = value }
    internal fun setUsageError(value: String?) { usageError = value }
    /**
     * The single send, regenerate or edit stream; each new chat, conversation switch or stop
     * cancels it before anything else touches messages.
     */
    private var streamJob: Job? = null
    /**
     * Shared by reload's initial load and selectConversation's fetch, so starting either one
     * cancels the other.
     */
    private var loadJob: Job? = null
    /**
     * Each selectConversation captures ++loadGeneration, and newChat increments it; a load writes
     * its results only while its captured value still matches. Example: opening A takes 1, opening
     * B takes 2, and A's late reply sees 1 != 2 and is dropped.
     */
    private var loadGeneration = 0
    private var searchJob: Job? = null
    /**
     * Keyed by PendingAttachment.localId so a staged file's upload can be cancelled when it is
     * removed or cleared.
     */
    private val uploadJobs = mutableMapOf<String, Job>()

    /**
     * Runs at construction; with no token, reload only opens settings and registerPush returns at
     * once.
     */
    init {
        reload()
        registerPush()
    }

    /**
     * Cancels any stream or load, then fetches projects and conversations in that order, and
     * finally opens the first conversation in server order or starts a new chat when there are
     * none.
     */
    fun reload() {
        // Without a token there is nothing to load, so open the settings instead.
        if (settings.token.isBlank()) {
            showSettings = true
            return
        }
        streamJob?.cancel()
        loadJob?.cancel()
        // Reset here at once because the cancelled stream job's own finally runs only later.
        streaming = false
        loadJob = viewModelScope.launch {
            loadingConversations = true
            loadingProjects = true
            error = null
            try {
                // Both fetches share one try, so a failed project list also skips the conversation
                // list.
                val loadedProjects = api.listProjects()
                projects.clear()
                projects.addAll(loadedProjects)
                val items = api.listConversations()
                conversations.clear()
                conversations.addAll(items)
                // force = true refetches even when that id is already the open conversation.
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

    /**
     * Replaces the whole conversation list with the server's copy and leaves the open conversation
     * and messages untouched.
     */
    fun refreshConversations() {
        if (settings.token.isBlank()) return
        viewModelScope.launch {
            loadingConversations = true
            try {
                val loaded = api.listConversations()
                conversations.clear()
                conversations.addAll(loaded)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // The qualified name is needed because the caught exception shadows the error
                // property.
                this@ChatViewModel.error = error.message
            } finally {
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

    /**
     * With no project selected this returns the live list itself; otherwise it returns a filtered
     * copy.
     */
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
        // If no conversation is open, currentConversation is null, its projectId compares unequal
        // to any non-null id, and newChat runs. Choosing null (all projects) never resets the
        // chat.
        if (projectID != null && currentConversation?.projectId != projectID) {
            newChat()
        }
    }

    /**
     * A blank name is ignored. On success the project goes to the top of the list and becomes
     * selected, and a fresh chat starts, so the next send creates its conversation under this
     * project through selectedProjectId.
     */
    fun createProject(name: String, instructions: String) {
        val cleanName = name.trim()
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
                // The server's copy replaces the local one only if the id is still listed;
                // otherwise the result is dropped.
                if (index >= 0) projects[index] = updated
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                this@ChatViewModel.error = error.message
            }
        }
    }

    fun deleteProject(id: String) {
        viewModelScope.launch {
            try {
                api.deleteProject(id)
                // Local state changes only after the server delete succeeds.
                projects.removeAll { it.id == id }
                if (selectedProjectId == id) {
                    selectedProjectId = null
                }
                // Refetched so the conversation list matches the server after the project is gone.
                refreshConversations()
                // The first memory's projectId is taken as the project these memories were loaded
                // for; an empty list leaves nothing to clear.
                if (projectMemories.firstOrNull()?.projectId == id) {
                    projectMemories.clear()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setError(e.message)
            }
        }
    }

    /** Requests memory suggestions for a conversation and shows them for review. */
    fun suggestMemories(conversationId: String) {
        if (settings.token.isBlank()) return
        // Cleared and flagged before the launch so the review UI shows the busy state immediately.
        memorySuggestions.clear()
        suggestingMemories = true
        viewModelScope.launch {
            try {
                val suggested = api.suggestMemories(conversationId)
                memorySuggestions.addAll(suggested)
                // An empty result is reported through the shared error field rather than a
                // separate empty state.
                if (suggested.isEmpty()) {
                    setError("No new memories were suggested.")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setError(e.message)
            } finally {
                suggestingMemories = false
            }
        }
    }

    fun clearMemorySuggestions() {
        memorySuggestions.clear()
        suggestingMemories = false
    }

    /**
     * Creates one memory per text, in order, adding each to the global list when projectId is null
     * or to the project list otherwise. A failure stops the loop; memories already created stay in
     * the lists and memorySuggestions is left as it was.
     */
    fun saveSuggestedMemories(texts: List<String>, projectId: String?) {
        if (texts.isEmpty()) return
        viewModelScope.launch {
            try {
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
                // Instructions come first; if that call fails the memory list is not fetched.
                customInstructions = api.customInstructions()
                val memories = api.listMemories(null)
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
                // The local value is set only after the server accepts it, trimmed the same way as
                // what was sent.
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

    fun deleteGlobalMemory(id: String) {
        viewModelScope.launch {
            // The local entry is removed only after the server delete succeeds.
            try { api.deleteMemory(id); globalMemories.removeAll { it.id == id } }
            catch (ce: kotlinx.coroutines.CancellationException) { throw ce }
            catch (e: Exception) { error = e.message }
        }
    }

    /** Fetch a project's own memories into [projectMemories] (cleared when no project). */
    fun loadProjectMemories(projectID: String?) {
        // A null or blank id means no project, so the list empties synchronously and nothing is
        // fetched.
        if (projectID.isNullOrBlank()) { projectMemories.clear(); return }
        viewModelScope.launch {
            try {
                val mems = api.listMemories(projectID)
                projectMemories.clear(); projectMemories.addAll(mems)
            } catch (ce: kotlinx.coroutines.CancellationException) { throw ce }
            catch (e: Exception) { error = e.message }
        }
    }

    fun addProjectMemory(projectID: String, text: String) {
        // Blank text is ignored; the new memory is appended only after the server creates it.
        val clean = text.trim(); if (clean.isEmpty()) return
        viewModelScope.launch {
            try { val m = api.createMemory(projectID, clean); projectMemories.add(m) }
            catch (ce: kotlinx.coroutines.CancellationException) { throw ce }
            catch (e: Exception) { error = e.message }
        }
    }

    fun deleteProjectMemory(id: String) {
        viewModelScope.launch {
            // As with global memories, the entry leaves the list only once the server delete
            // succeeds.
            try { api.deleteMemory(id); projectMemories.removeAll { it.id == id } }
            catch (ce: kotlinx.coroutines.CancellationException) { throw ce }
            catch (e: Exception) { error = e.message }
        }
    }

    /**
     * Returns early when that conversation is already open and loaded; force = true, used by
     * reload, regenerate, editMessage and switchBranch, always refetches the server's copy.
     */
    fun selectConversation(id: String, force: Boolean = false) {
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
        // Set and cleared synchronously so the UI shows the newly chosen conversation, empty,
        // before the fetch returns.
        conversationId = id
        messages.clear()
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
                        // Only the current generation reaches here, so the stale entry is dropped
                        // and the list refetched without disturbing a chat opened since.
                        conversations.removeAll { it.id == id }
                        conversationId = null
                        messages.clear()
                        error = "That conversation no longer exists."
                        refreshConversations()
                    } else error = e.message
                }
            } finally {
                // Only the latest load may clear the spinner; an older one finishing late leaves
                // it on for the newer load, and newChat clears it directly.
                if (gen == loadGeneration) loadingConversation = false
            }
        }
    }

    /**
     * Does not create anything on the server; send creates the conversation on the first message,
     * when conversationId is null.
     */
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
        // A load started before this call now holds an older generation and will not write
        // messages or errors.
        loadGeneration++   // invalidate any pending load
        conversationId = null
        messages.clear()
        error = null
        streaming = false
        loadingConversation = false
    }

    /**
     * A blank title is ignored. After the server rename, the local summary is patched right away,
     * then the list is refetched and any active search is rerun with the same query.
     */
    fun renameConversation(id: String, title: String) {
        val t = title.trim()
        if (t.isEmpty()) return
        viewModelScope.launch {
            try {
                api.renameConversation(id, t)
                val idx = conversations.indexOfFirst { it.id == id }
                if (idx >= 0) conversations[idx] = conversations[idx].copy(title = t)
                refreshConversations()
                // Calling updateSearchQuery with the unchanged query cancels the old search and
                // restarts the debounced request.
                if (searchQuery.isNotBlank()) updateSearchQuery(searchQuery)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { setError(e.message) }
        }
    }

    fun deleteConversation(id: String) {
        viewModelScope.launch {
            try {
                api.deleteConversation(id)
                // Deleting the open conversation resets to an empty new chat before the list is
                // refetched.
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

    /**
     * Each call cancels the previous search job, so a request goes out only after 250 ms with no
     * further call. A blank value clears results at once without contacting the server.
     */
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
                // The trimmed text is sent, but results are kept only while searchQuery still
                // equals the untrimmed value this job started with.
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

    /**
     * Cancels the pending search and resets the query, results and busy flag together.
     */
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
        // Returns while a check is running, and when no server URL is set the only result is a
        // status message.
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
                // A null result means the server has no update manifest.
                if (info == null) {
                    setUpdateStatus("No update manifest found.")
                    return@launch
                }
                // Example: an installed code of 41 with a server code of 41 stops here; a server
                // code of 42 continues to the download.
                if (info.versionCode <= BuildVersionCode) {
                    setUpdateStatus("You're on the latest version (${BuildConfig.VERSION_NAME}).")
                    return@launch
                }
                // Without install permission, the system permission screen opens and nothing is
                // downloaded; the user must tap Update again.
                if (!UpdateInstaller.canInstall(appContext)) {
                    setUpdateStatus("Allow installs from chat-go, then tap Update again.")
                    UpdateInstaller.openInstallPermission(appContext)
                    return@launch
                }
                setUpdateStatus("Downloading ${info.versionName}…")
                // The APK goes to cache/updates, created if missing, and is named after the
                // version code.
                val dest = File(File(appContext.cacheDir, "updates").apply { mkdirs() }, "chat-go-${info.versionCode}.apk")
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

    /**
     * Usage has its own loading and error fields, so a failure here does not set the shared error.
     */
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
        // The newest streaming message is marked partial before the job is cancelled, so the
        // stream's post-collect check, which looks for "streaming", cannot flip it to complete,
        // and cancellation skips the error status.
        messages.lastOrNull { it.status == "streaming" }?.id?.let { setStatus(it, "partial") }
        streaming = false
        val job = streamJob
        // streamJob is cleared before cancelling so no other caller sees or cancels a job that is
        // already stopping.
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
        // Staged attachments are discarded before the new URL and token are written, then
        // everything reloads and push registration is retried.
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
            // If PushRegistration yields no token nothing is sent, and runCatching discards any
            // failure from the server call.
            val token = PushRegistration.token(appContext) ?: return@launch
            kotlin.runCatching { api.registerPushToken(token) }
        }
    }

    /**
     * Opens settings when no token is set. Adds up to the remaining room of 10 and starts an
     * upload job for each file immediately. Example: with 8 staged and 5 picked, room is 2, an
     * error reports that only 2 more can be added, and the first 2 are staged.
     */
    fun addAttachments(uris: List<Uri>) {
        if (settings.token.isBlank()) {
            setShowSettings(true)
            return
        }
        if (uris.isEmpty()) return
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
            // nanoTime plus the Uri hash keeps ids distinct when several files are picked in one
            // call.
            val localId = "local_att_${System.nanoTime()}_${uri.hashCode()}"
            pendingAttachments.add(
                PendingAttachment(
                    localId = localId,
                    uri = uri,
                    filename = filename,
                    mime = mime,
                    size = size,
                ),
            )
            // The job is stored so removal or clearing can cancel it; uploadPending removes its
            // own entry when it ends.
            uploadJobs[localId] = viewModelScope.launch { uploadPending(localId) }
        }
    }

    fun removePendingAttachment(localId: String) {
        val index = pendingAttachments.indexOfFirst { it.localId == localId }
        if (index < 0) return
        val item = pendingAttachments[index]
        // The upload is cancelled first; if it had already reached the server, uploadPending sees
        // the entry gone and deletes the uploaded copy.
        uploadJobs.remove(localId)?.cancel()
        pendingAttachments.removeAt(index)
        // Best-effort delete of an already-uploaded attachment; failures are ignored.
        item.id?.let { id ->
            viewModelScope.launch { kotlin.runCatching { api.deleteAttachment(id) } }
        }
    }

    fun clearPendingAttachments() {
        // Every upload job is cancelled, then each attachment that already has a server id is
        // deleted in the background, failures ignored.
        for (job in uploadJobs.values) job.cancel()
        uploadJobs.clear()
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

    /**
     * Downloads the attachment into cache/attachments and opens it in another app through a
     * FileProvider URI with read permission. Failures, including no app to handle it, end up in
     * error with the file name.
     */
    fun openAttachment(attachment: AttachmentInfo) {
        if (attachment.id.isBlank()) return
        viewModelScope.launch {
            try {
                val directory = File(appContext.cacheDir, "attachments").apply { mkdirs() }
                // Only keep characters that are safe in a cache file name.
                val safeName = attachment.filename.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "attachment" }
                // The id prefix keeps different attachments with the same name from overwriting
                // each other.
                val destination = File(directory, "${attachment.id}-$safeName")
                api.downloadAttachment(attachment.id, destination)
                // The authority is the package name plus .fileprovider, so a provider with that
                // authority must cover the cache directory for this call to succeed.
                val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", destination)
                val mime = attachment.mime.ifBlank { "*/*" }
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(intent)
            } catch (caught: CancellationException) {
                throw caught
            } catch (caught: Exception) {
                error = "Could not open ${attachment.filename}: ${caught.message}"
            }
        }
    }

    /**
     * Returns quietly while a reply is streaming or when there is neither text nor an uploaded
     * attachment. It refuses, with an error, while any upload is running or any has failed, and it
     * opens settings when no token is set.
     */
    fun send(text: String) {
        val content = text.trim()
        if (streaming) return
        if (settings.token.isBlank()) {
            showSettings = true
            return
        }
        if (pendingAttachments.any { it.uploading }) {
            error = "Wait for attachments to finish uploading."
            return
        }
        val failed = pendingAttachments.firstOrNull { it.error != null }
        if (failed != null) {
            error = "Remove or retry ${failed.filename} before sending."
            return
        }
        // After the checks above every remaining attachment has an id, so this keeps all of them.
        val ready = pendingAttachments.filter { it.id != null }
        if (content.isEmpty() && ready.isEmpty()) return

        // Both messages are shown optimistically before any network call; the assistant one starts
        // empty with status streaming.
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
        val sentAttachmentIds = ready.mapNotNull { it.id }
        // Used as the conversation title when the message has no text.
        val fallbackTitle = ready.firstOrNull()?.filename.orEmpty()
        // An empty string stands for no project and is passed to createConversation and stored in
        // the new summary.
        val targetProjectId = selectedProjectId.orEmpty()
        messages += userMessage
        messages += assistantMessage
        // Attachments now belong to the sent message, so the composer queue is emptied; their
        // upload jobs have all finished, which the uploading check above ensures.
        pendingAttachments.clear()
        uploadJobs.clear()
        streaming = true
        error = null
        val localUserId = userMessage.id
        // Updated while streaming once the server assigns the reply its own id.
        val assistantId = Ref.ObjectRef<String>()
        assistantId.element = assistantMessage.id

        streamJob = viewModelScope.launch {
            try {
                // When no conversation is open yet, one is created on the server first, its id
                // becomes conversationId, and a summary with a title from titleFrom is put at the
                // top of the list.
                val activeConversationId =
                    conversationId ?: api.createConversation(targetProjectId).also {
                        conversationId = it
                        conversations.add(
                            0,
                            ConversationSummary(it, titleFrom(content, fallbackTitle), "", "", projectId = targetProjectId),
                        )
                    }

                api.streamMessage(activeConversationId, content, sentAttachmentIds)
                    .collect(SendCollector(this@ChatViewModel, localUserId, assistantId))
                // A stream that ended without a final status is treated as finished.
                if (statusOf(assistantId.element) == "streaming") {
                    setStatus(assistantId.element, "complete")
                }
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                error = caught.message
                // assistantId.element may already hold an id the server assigned, so the right
                // message is marked as failed.
                setStatus(assistantId.element, "error")
            } finally {
                // Always runs, after success, failure or cancellation, so the busy flag is cleared
                // and the list picks up server-side changes such as new titles.
                streaming = false
                refreshConversations()
            }
        }
    }

    /**
     * Keeps the transcript up to the last user message, streams a new reply into a placeholder,
     * then reloads the conversation from the server. Example: [u1, a1, u2, a2] gives lastUser 2,
     * a2 is removed and a placeholder takes its place.
     */
    fun regenerate() {
        if (streaming) return
        val cid = conversationId ?: return
        val lastUser = messages.indexOfLast { it.role == "user" }
        if (lastUser < 0) return
        // Drop everything after the last user message.
        while (messages.size > lastUser + 1) messages.removeAt(messages.lastIndex)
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
                if (statusOf(id.element) == "streaming") setStatus(id.element, "complete")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
                setStatus(id.element, "error")
            } finally {
                streaming = false
                refreshConversations()
                // Cleared before selectConversation, which cancels streamJob, so it does not
                // cancel this job while its finally is still running.
                streamJob = null
                // Refetching replaces the local placeholders with the messages as the server
                // stored them.
                selectConversation(cid, force = true)
            }
        }
    }

    /**
     * Replaces a message's text in place, truncates everything after it and streams a fresh reply,
     * then reloads from the server. Example: editing u1 in [u1, a1, u2, a2] leaves [u1',
     * placeholder]; the edited message's branchIds are emptied until the reload.
     */
    fun editMessage(messageId: String, text: String) {
        val content = text.trim()
        if (content.isEmpty() || streaming) return
        val cid = conversationId ?: return
        val index = messages.indexOfFirst { it.id == messageId }
        if (index < 0) return
        // Optimistic edit: fold in the new content and drop everything after it.
        messages[index] = messages[index].copy(content = content, status = "complete", branchIds = emptyList())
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
                // The edited message's index is handed to the collector along with the shared
                // reply id.
                api.streamEdit(cid, messageId, content).collect(EditMessageCollector(this@ChatViewModel, index, id))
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

    /**
     * Asks the server to make the given message active, then force-reloads the conversation to
     * show that branch; nothing changes locally if the call fails.
     */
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

    /**
     * Does nothing when the ids match or the old id is no longer in the transcript.
     */
    internal fun replaceMessageId(oldId: String, newId: String) {
        if (oldId == newId) return
        val index = messages.indexOfFirst { it.id == oldId }
        if (index >= 0) messages[index] = messages[index].copy(id = newId)
    }

    /**
     * The element is replaced with a copy rather than mutated, which is what makes the snapshot
     * list notify the UI; an unknown id is ignored.
     */
    internal fun appendTo(id: String, delta: String) {
        val index = messages.indexOfFirst { it.id == id }
        if (index >= 0) messages[index] = messages[index].copy(content = messages[index].content + delta)
    }

    /**
     * An unknown id is ignored, for example after the transcript was cleared by a conversation
     * switch.
     */
    internal fun setStatus(id: String, status: String) {
        val index = messages.indexOfFirst { it.id == id }
        if (index >= 0) messages[index] = messages[index].copy(status = status)
    }

    /**
     * null when the message is gone, so the complete-after-stream checks do nothing in that case.
     */
    private fun statusOf(id: String): String? = messages.firstOrNull { it.id == id }?.status

    /**
     * Returns the display name, MIME type and size for a picked Uri. If the query fails or a
     * column is missing, the name stays "attachment" and the size stays 0.
     */
    private fun queryFile(uri: Uri): Triple<String, String, Long> {
        var name = "attachment"
        var size = 0L
        runCatching {
            appContext.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex) ?: name
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex)
                    }
                }
            }
        }
        // Only the part after the last slash is kept, and a blank result falls back to
        // "attachment".
        name = name.substringAfterLast('/').ifBlank { "attachment" }
        // The resolver's type is lowercased, for example IMAGE/PNG becomes image/png; a missing or
        // blank type becomes application/octet-stream.
        val mime = appContext.contentResolver.getType(uri)
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }
            ?: "application/octet-stream"
        return Triple(name, mime, size)
    }

    /**
     * Runs in the job stored by addAttachments. Reading and re-encoding happen on the IO
     * dispatcher, then the bytes are uploaded with the current conversationId, which is null in a
     * new chat. Does nothing if the entry was removed before the job started.
     */
    private suspend fun uploadPending(localId: String) {
        val attachment = pendingAttachments.firstOrNull { it.localId == localId } ?: return
        try {
            val upload = withContext(Dispatchers.IO) { prepareUpload(attachment) }
            val ref = api.uploadAttachment(
                upload.filename,
                upload.mime,
                upload.bytes,
                conversationId,
            )
            // Looked up again by localId because the list may have been changed or reordered while
            // the upload was suspended.
            val index = pendingAttachments.indexOfFirst { it.localId == localId }
            if (index < 0) {
                // The attachment was removed while uploading; drop it on the server too.
                runCatching { api.deleteAttachment(ref.id) }
                return
            }
            val current = pendingAttachments[index]
            // The server's filename, type and size replace the local ones; images will already
            // have been renamed to .jpg by prepareImage.
            pendingAttachments[index] = current.copy(
                filename = ref.filename,
                mime = ref.mime,
                size = ref.size,
                id = ref.id,
                uploading = false,
                error = null,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val index = pendingAttachments.indexOfFirst { it.localId == localId }
            // The failure is stored on the entry so send refuses to go out until the user removes
            // it, and it is also shown through the shared error.
            if (index >= 0) {
                val current = pendingAttachments[index]
                pendingAttachments[index] = current.copy(
                    uploading = false,
                    error = error.message ?: "upload failed",
                )
            }
            setError(error.message ?: "Could not upload attachment")
        } finally {
            // Runs on success, failure and cancellation alike, so uploadJobs only holds uploads
            // still in flight.
            uploadJobs.remove(localId)
        }
    }

    /**
     * Images, detected by MIME type or file extension, are re-encoded by prepareImage. Other files
     * are read whole and rejected when empty or over 20 MB (20,971,520 bytes). error() throws
     * IllegalStateException, which uploadPending records on the entry.
     */
    internal fun prepareUpload(attachment: PendingAttachment): UploadData {
        // Example: "scan.HEIC" gives heic; a name without a dot gives an empty extension.
        val extension = attachment.filename.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val isImage = attachment.mime.startsWith("image/") ||
            extension in setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif")
        if (isImage) {
            return prepareImage(attachment)
        }
        val bytes = appContext.contentResolver.openInputStream(attachment.uri)?.use { it.readBytes() }
            ?: error("could not read ${attachment.filename}")
        if (bytes.isEmpty()) {
            error("${attachment.filename} is empty")
        }
        if (bytes.size > 20 * 1024 * 1024) {
            error("${attachment.filename} is larger than 20 MB")
        }
        return UploadData(attachment.filename, attachment.mime, bytes)
    }

    /**
     * Decodes the image, downscales it so the longer side is at most 2048 pixels, flattens it onto
     * white and encodes it as JPEG at quality 88. Example: 4000x3000 gives scale 0.512 and a
     * target of 2048x1536.
     */
    private fun prepareImage(attachment: PendingAttachment): UploadData {
        val source = ImageDecoder.createSource(appContext.contentResolver, attachment.uri)
        val rawBitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            val largest = maxOf(width, height)
            if (largest > 2048) {
                val scale = 2048f / largest
                decoder.setTargetSize(
                    (width * scale).roundToInt().coerceAtLeast(1),
                    (height * scale).roundToInt().coerceAtLeast(1),
                )
            }
            // A software bitmap is requested so it can be drawn onto the Canvas below; hardware
            // bitmaps cannot be drawn into a software canvas.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // Flatten onto a white background before encoding as JPEG.
        val flatBitmap = Bitmap.createBitmap(rawBitmap.width, rawBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(flatBitmap)
        // JPEG has no alpha, so transparent pixels are painted over white instead of being left
        // undefined.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(rawBitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        rawBitmap.recycle()
        val output = ByteArrayOutputStream()
        flatBitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)
        flatBitmap.recycle()
        // Example: "photo.png" becomes "photo.jpg"; a name with no dot, or one that starts with
        // the dot such as ".png", becomes "image.jpg".
        val baseName = attachment.filename.substringBeforeLast('.', "image").ifBlank { "image" } + ".jpg"
        return UploadData(baseName, "image/jpeg", output.toByteArray())
    }

    /**
     * Collapses all whitespace runs to single spaces and uses the fallback when the text is blank,
     * or "Attachment" when both are blank. Anything over 60 characters is cut to 60, trailing
     * spaces are trimmed and "..." is added.
     */
    private fun titleFrom(content: String, fallback: String = ""): String {
        val flat = content.replace(Regex("\\s+"), " ").trim().ifBlank {
            fallback.replace(Regex("\\s+"), " ").trim()
        }.ifBlank { "Attachment" }
        return if (flat.length <= 60) flat else flat.take(60).trimEnd() + "..."
    }
}

/** A file picked for the next message; id is the server's once the upload is done. */
data class PendingAttachment(
    val localId: String,
    val uri: Uri,
    val filename: String,
    val mime: String,
    val size: Long,
    val id: String? = null,
    val uploading: Boolean = true,
    val error: String? = null,
)

/** The bytes to upload, after images are re-encoded. */
class UploadData(val filename: String, val mime: String, val bytes: ByteArray)
