/*
 * Turns the conversation drawer's callbacks into calls on the chat view model and writes to state
 * holders supplied by the caller. New-chat and select-conversation update the view model first,
 * then launch a coroutine that closes the drawer. Rename, delete, project editing and memory
 * suggestion only set the caller's state holders, and memory suggestion also asks the view model
 * for suggestions.
 */
package com.prilalin.chatgo

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ChatDrawerContent(
    vm: ChatViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    renameTarget: MutableState<ConversationSummary?>,
    deleteTarget: MutableState<ConversationSummary?>,
    projectEditor: MutableState<ProjectInfo?>,
    projectEditorOpen: MutableState<Boolean>,
    memorySuggestionTarget: MutableState<ConversationSummary?>,
) {
    // For settings, the close is launched before openSettings runs, but launch does not wait, so
    // settings open while the drawer is still closing.
    ConversationsDrawer(
        vm = vm,
        onNewChat = {
            vm.newChat()
            scope.launch { drawerState.close() }
        },
        onSelectConversation = { id ->
            vm.selectConversation(id)
            scope.launch { drawerState.close() }
        },
        onRenameConversation = { conversation ->
            renameTarget.value = conversation
        },
        onDeleteConversation = { conversation ->
            deleteTarget.value = conversation
        },
        onNewProject = {
            projectEditor.value = null
            projectEditorOpen.value = true
        },
        onEditProject = {
            projectEditor.value = it
            projectEditorOpen.value = true
        },
        onSuggestMemories = { conversation ->
            memorySuggestionTarget.value = conversation
            vm.suggestMemories(conversation.id)
        },
        onOpenSettings = {
            scope.launch { drawerState.close() }
            vm.openSettings()
        },
    )
}
