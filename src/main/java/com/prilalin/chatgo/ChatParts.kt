/*
 * Draws the chat screen's building blocks: the navigation drawer with search, projects and
 * conversations, the empty-state prompt, one message bubble with its status and actions, the strip
 * of pending attachments, and the composer row. Each piece either reads ChatViewModel state
 * directly or takes plain values and callbacks, so the caller decides what a rename, delete or
 * send actually does. The drawer switches between search results and the project and chat lists
 * depending on the search query. MessageItem does not edit in place; it writes an edit request
 * into the shared editTarget holder. The composer's text field is built by ComposerFieldContent,
 * which Composer reaches through ComposerField.
 */
package com.prilalin.chatgo

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Lays out a fixed header, a New chat button and a search field, then a scrolling list that takes
 * the leftover height, then a Settings entry pinned below it. Every row action is forwarded to a
 * callback or a vm method. The only state changed here is the search query and each row's menu
 * flag.
 */
@Composable
internal fun ConversationsDrawer(
    vm: ChatViewModel,
    onNewChat: () -> Unit,
    onSelectConversation: (String) -> Unit,
    onRenameConversation: (ConversationSummary) -> Unit,
    onDeleteConversation: (ConversationSummary) -> Unit,
    onNewProject: () -> Unit,
    onEditProject: (ProjectInfo) -> Unit,
    onSuggestMemories: (ConversationSummary) -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxHeight().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ChatGoBrandMark()
            Text("chat-go", style = MaterialTheme.typography.titleLarge)
        }
        Button(
            onClick = onNewChat,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = chatGoLime, contentColor = chatGoInk),
        ) {
            Icon(Icons.Outlined.Add, null)
            Text("New chat", modifier = Modifier.padding(start = 8.dp))
        }
        // The field is bound to vm.searchQuery, so every keystroke goes through updateSearchQuery,
        // and the list below reacts to the same value.
        OutlinedTextField(
            value = vm.searchQuery,
            onValueChange = vm::updateSearchQuery,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search chats") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            trailingIcon = {
                if (vm.searchQuery.isNotEmpty()) {
                    // The clear button appears for any non-empty query, including one that is only
                    // whitespace. Search mode below needs a non-blank query, so a query of "  "
                    // shows the button but still lists projects and chats.
                    IconButton(onClick = vm::clearSearch) { Icon(Icons.Outlined.Close, "Clear search") }
                }
            },
            singleLine = true,
            colors = chatGoFieldColors(),
        )
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Search mode replaces the whole project and chat listing. While vm.searching is true,
            // the spinner hides any earlier results. Only after searching ends does an empty
            // result list show "No matches".
            if (vm.searchQuery.isNotBlank()) {
                when {
                    vm.searching -> item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
                    vm.searchResults.isEmpty() -> item { Text("No matches", modifier = Modifier.padding(16.dp)) }
                    else -> items(vm.searchResults) { result ->
                        NavigationDrawerItem(
                            label = {
                                Column {
                                    // Title and snippet are each cut to one line, so every result
                                    // row keeps the same height.
                                    Text(result.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(result.snippet, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                                }
                            },
                            selected = result.id == vm.conversationId,
                            onClick = { onSelectConversation(result.id) },
                        )
                    }
                }
            } else {
                item { DrawerHeading("Projects") }
                // A null selectedProjectId means no project filter. This row is highlighted
                // exactly when no project is chosen, and tapping it clears the filter.
                item { NavigationDrawerItem(label = { Text("All chats") }, selected = vm.selectedProjectId == null, onClick = { vm.selectProject(null) }) }
                // Tapping a project row makes it the filter, while its edit badge opens the
                // project editor through onEditProject instead.
                items(vm.projects) { project ->
                    NavigationDrawerItem(
                        label = { Text(project.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        selected = vm.selectedProjectId == project.id,
                        onClick = { vm.selectProject(project.id) },
                        badge = {
                            IconButton(onClick = { onEditProject(project) }) { Icon(Icons.Outlined.Edit, "Edit project ${project.name}") }
                        },
                    )
                }
                item {
                    NavigationDrawerItem(icon = { Icon(Icons.Outlined.Add, null) }, label = { Text("New project") }, selected = false, onClick = onNewProject)
                }
                item { DrawerHeading("Chats") }
                // Keying by conversation id ties each row's remembered menuOpen flag to its
                // conversation, so an open menu stays with the right chat when the list reorders
                // or shrinks.
                items(vm.visibleConversations(), key = { it.id }) { conversation ->
                    var menuOpen by remember { mutableStateOf(false) }
                    NavigationDrawerItem(
                        label = { Text(conversation.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        selected = conversation.id == vm.conversationId,
                        onClick = { onSelectConversation(conversation.id) },
                        badge = {
                            Box {
                                IconButton(onClick = { menuOpen = true }) {
                                    Icon(Icons.Outlined.MoreVert, "Conversation options ${conversation.title}")
                                }
                                // The menu sits in the same Box as its trigger button, so it opens
                                // from that button.
                                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                    // Each entry closes the menu first, so it does not stay open
                                    // behind the dialog the action opens. It then passes this
                                    // row's conversation to its callback.
                                    listOf(
                                        "Rename" to onRenameConversation,
                                        "Delete" to onDeleteConversation,
                                        "Suggest memories" to onSuggestMemories,
                                    ).forEach { (label, action) ->
                                        DropdownMenuItem(text = { Text(label) }, onClick = {
                                            menuOpen = false
                                            action(conversation)
                                        })
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
        // Placed after the weighted list, so it stays at the bottom of the drawer however long the
        // list grows.
        NavigationDrawerItem(icon = { Icon(Icons.Outlined.Settings, null) }, label = { Text("Settings") }, selected = false, onClick = onOpenSettings)
    }
}

/**
 * Section label between drawer groups, indented 16dp from the start and drawn in the muted label
 * color.
 */
@Composable
private fun DrawerHeading(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Centered welcome column. Each fixed suggestion chip hands its own text to onSuggestion, and the
 * caller decides whether that text fills the composer or is sent.
 */
@Composable
internal fun EmptyState(modifier: Modifier = Modifier, onSuggestion: (String) -> Unit) {
    Column(
        modifier = modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ChatGoBrandMark(size = 56.dp)
        Text("What can I help with?", style = MaterialTheme.typography.headlineSmall)
        listOf(
            "Explain a concept in simple terms",
            "Help me write an email",
            "Summarize a document",
            "Plan a weekend trip",
        ).forEach { suggestion ->
            SuggestionChip(onClick = { onSuggestion(suggestion) }, label = { Text(suggestion) })
        }
    }
}

/**
 * Draws one message. A user message ("user" role) gets a bubble aligned right and tinted lime; any
 * other role gets a bubble aligned left in the surface color. Below the bubble come an optional
 * status line and a row of actions. Buttons that would change the conversation are hidden or
 * disabled while vm.streaming is true.
 */
@Composable
internal fun MessageItem(message: UiMessage, vm: ChatViewModel, lastAssistantId: String?, editTarget: MutableState<UiMessage?>) {
    val mine = message.role == "user"
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // User bubbles get 40dp of start padding, so long messages never span the full width and
        // stay visibly on the right.
        Surface(
            shape = MaterialTheme.shapes.large,
            color = if (mine) chatGoLime else MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = if (mine) chatGoInk else MaterialTheme.colorScheme.onSurface,
            modifier = if (mine) Modifier.padding(start = 40.dp) else Modifier,
        ) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // An attachment-only message has empty content, so the text is skipped rather than
                // drawn as a blank line.
                if (message.content.isNotEmpty()) Text(message.content)
                // Each attachment chip opens its file through vm.openAttachment.
                message.attachments.forEach { attachment ->
                    AssistChip(
                        onClick = { vm.openAttachment(attachment) },
                        label = { Text(attachment.filename, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        leadingIcon = { Icon(Icons.Outlined.AttachFile, null, modifier = Modifier.size(16.dp)) },
                    )
                }
            }
        }
        // Maps the status to a caption. "complete" gives no caption, the known states get fixed
        // text, and any other value is shown as it is, so an unexpected status still appears
        // rather than vanishing.
        val status = when (message.status) {
            "complete" -> null
            "streaming" -> "…"
            "partial" -> "Stopped (partial)"
            "error" -> "Failed"
            else -> message.status
        }
        if (status != null) {
            // Only "error" uses the error color. "partial", "streaming" and unknown statuses use
            // the muted variant.
            Text(
                status,
                style = MaterialTheme.typography.bodySmall,
                color = if (message.status == "error") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The version arrows show only when the message has more than one branch. With three
            // branchIds and branchIndex 1, the label reads "2/3", Previous switches to
            // branchIds[0] and Next switches to branchIds[2]. The enabled checks are what keep
            // index - 1 and index + 1 inside the list: at index 0 Previous is disabled, and at
            // index 2 Next is.
            if (message.branchIds.size > 1) {
                val index = message.branchIndex
                ChatGoIconButton(
                    icon = Icons.Outlined.ChevronLeft,
                    description = "Previous version",
                    onClick = { vm.switchBranch(message.branchIds[index - 1]) },
                    enabled = index > 0 && !vm.streaming,
                    size = 32.dp,
                )
                Text("${index + 1}/${message.branchIds.size}", style = MaterialTheme.typography.bodySmall)
                ChatGoIconButton(
                    icon = Icons.Outlined.ChevronRight,
                    description = "Next version",
                    onClick = { vm.switchBranch(message.branchIds[index + 1]) },
                    enabled = index < message.branchIds.lastIndex && !vm.streaming,
                    size = 32.dp,
                )
            }
            // Editing does not happen here. The message is placed in editTarget, and whoever
            // watches that holder opens the editor. The button is hidden while a reply streams.
            if (mine && !vm.streaming) {
                ChatGoIconButton(icon = Icons.Outlined.Edit, description = "Edit message", onClick = { editTarget.value = message }, size = 32.dp)
            }
            // Regenerate is offered only on the newest assistant message. The caller computes that
            // message's id once for the whole list.
            if (message.id == lastAssistantId && !vm.streaming) {
                ChatGoIconButton(icon = Icons.Outlined.Refresh, description = "Regenerate", onClick = vm::regenerate, size = 32.dp)
            }
        }
    }
}

/**
 * Returns before emitting anything when there are no pending items, so the bar takes no space at
 * all.
 */
@Composable
internal fun PendingAttachmentBar(items: List<PendingAttachment>, onRemove: (String) -> Unit) {
    if (items.isEmpty()) return
    // The row scrolls sideways, so many attachments fit without wrapping.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items.forEach { item ->
            Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                Row(
                    modifier = Modifier.padding(start = 12.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A small spinner marks an item that is still uploading. An item with an error
                    // shows that message under its name.
                    if (item.uploading) CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    Column {
                        Text(item.filename, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                        item.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    }
                    // Removal passes the item's localId, not its filename.
                    IconButton(onClick = { onRemove(item.localId) }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Outlined.Close, "Remove ${item.filename}", modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
    }
}

/**
 * Composer row: three 40dp launcher buttons, the text field taking the remaining width, and a
 * trailing Send or Stop button. It holds no state of its own; the text lives with the caller, and
 * changes go back through onTextChange.
 */
@Composable
internal fun Composer(
    text: String,
    focusRequester: FocusRequester,
    onTextChange: (String) -> Unit,
    sendEnabled: Boolean,
    streaming: Boolean,
    uploadingAttachments: Boolean,
    hasAttachments: Boolean,
    attachmentUploadFailed: Boolean,
    onCamera: () -> Unit,
    onVoice: () -> Unit,
    onAttach: () -> Unit,
    onCancel: () -> Unit,
    onSend: (String) -> Unit,
) {
    // Sending needs four things: the caller's go-ahead, no upload in progress, no failed upload,
    // and either non-blank text or an attachment. For example, text "  " with no attachments gives
    // false, while the same text with one finished, error-free attachment gives true.
    val canSend = sendEnabled && !uploadingAttachments && !attachmentUploadFailed && (text.isNotBlank() || hasAttachments)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ChatGoIconButton(icon = Icons.Outlined.AttachFile, description = "Attach files", onClick = onAttach, size = 40.dp)
        ChatGoIconButton(icon = Icons.Outlined.PhotoCamera, description = "Take photo", onClick = onCamera, size = 40.dp)
        ChatGoIconButton(icon = Icons.Outlined.Mic, description = "Voice input", onClick = onVoice, size = 40.dp)
        // The weight(1f) Box lets the field take whatever width the icon buttons leave. The
        // keyboard's Send action is passed as a lambda that checks canSend itself, because unlike
        // the Send button it has no enabled flag.
        Box(modifier = Modifier.weight(1f)) {
            // The field is drawn through ComposerField, which runs ComposerFieldContent on
            // this composer.
            ComposerField(
                text,
                focusRequester,
                onTextChange,
                !streaming,
                false,
                false,
                attachmentUploadFailed,
                false,
                { if (canSend) onSend(text) },
                onCancel,
                {},
                {},
                onTextChange,
                1,
                5,
            ).invoke(currentComposer, 0)
        }
        // While a reply streams, Send is replaced by Stop, which calls the same onCancel. When not
        // streaming, Send stays visible but is disabled whenever canSend is false.
        if (streaming) {
            ChatGoIconButton(icon = Icons.Outlined.Stop, description = "Stop", onClick = onCancel)
        } else {
            ChatGoIconButton(icon = Icons.AutoMirrored.Outlined.Send, description = "Send", onClick = { onSend(text) }, accent = true, enabled = canSend)
        }
    }
}

/** The composer's text field, run on the given composer (see ComposerField). */
@Suppress("UNUSED_PARAMETER")
fun ComposerFieldContent(
    text: String,
    focusRequester: FocusRequester,
    onTextChange: (String) -> Unit,
    enabled: Boolean,
    readOnly: Boolean,
    singleLine: Boolean,
    isError: Boolean,
    expanded: Boolean,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    onFocus: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    minLines: Int,
    maxLines: Int,
    composer: Composer,
    changed: Int,
) {
    // Wraps the text field in a composable lambda. The field's Send IME action routes to onSend,
    // so pressing the keyboard key goes through the same callback the caller supplied.
    val body: @Composable () -> Unit = {
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            placeholder = { Text("Message chat-go") },
            enabled = enabled,
            readOnly = readOnly,
            singleLine = singleLine,
            isError = isError,
            minLines = minLines,
            maxLines = maxLines,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onSend() }),
            colors = chatGoFieldColors(),
        )
    }
    // The lambda is invoked with the composer and changed value passed in, so the field renders
    // into whatever composition the caller is running.
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit)(composer, changed)
}
