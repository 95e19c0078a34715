/*
 * Builds the top-level chat screen: a modal drawer around a transparent scaffold whose body is
 * ChatScreenBody, followed by ChatDialogs and, when requested, SettingsScreen. It owns the UI-only
 * state: which conversation, project or message a dialog concerns, the composer text and the
 * pending camera Uri. It hands the same MutableState holders to the drawer, the body and
 * ChatDialogs, so one part can set a target and another react to it. Activity-result launchers for
 * the camera, speech, file picking and notification permission are registered here, and their
 * results flow into vm or the composer text.
 */
package com.prilalin.chatgo

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen() {
    // viewModel() returns the instance kept by the owning activity or navigation entry, so
    // conversation state survives recomposition and configuration changes.
    val vm: ChatViewModel = viewModel()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Dialog targets use plain remember and are lost if the activity is recreated. The composer
    // text below uses rememberSaveable and survives.
    val renameTarget = remember { mutableStateOf<ConversationSummary?>(null) }
    val deleteTarget = remember { mutableStateOf<ConversationSummary?>(null) }
    val projectEditor = remember { mutableStateOf<ProjectInfo?>(null) }
    val projectEditorOpen = remember { mutableStateOf(false) }
    val memorySuggestionTarget = remember { mutableStateOf<ConversationSummary?>(null) }
    val editTarget = remember { mutableStateOf<UiMessage?>(null) }
    val composerText = rememberSaveable { mutableStateOf("") }
    // Saved so the photo still lands when the activity is recreated behind the camera app.
    val pendingCameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val listState = rememberLazyListState()
    // One FocusRequester is shared with the body, so an empty-state suggestion can focus the same
    // field the user types in.
    val composerFocus = remember { FocusRequester() }

    // TakePicture reports only whether the photo was saved; the file itself is the Uri stored
    // before launch. The Uri is cleared in every case, so a later cancelled capture cannot attach
    // an old file again.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = pendingCameraUri.value
        if (saved && uri != null) vm.addAttachments(listOf(uri))
        pendingCameraUri.value = null
    }
    // Uses only the first recognition result. A blank composer is simply replaced. Otherwise the
    // result is appended after trailing space is trimmed: "Hello  " plus spoken "world" becomes
    // "Hello world".
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (result.resultCode == Activity.RESULT_OK && !spoken.isNullOrBlank()) {
            val current = composerText.value
            composerText.value = if (current.isBlank()) spoken else "${current.trimEnd()} $spoken"
        }
    }
    // A cancelled picker returns an empty list, which is ignored.
    val attachmentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) vm.addAttachments(uris)
    }
    // The grant result is ignored; the request only lets the system show its prompt.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Runs once when the screen enters composition. POST_NOTIFICATIONS is a runtime permission
    // only from API 33, so older versions skip the request.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Keyed on the last message itself, so a streaming reply and its status line stay in view; the
    // oversized offset is clamped to the end of the list.
    LaunchedEffect(vm.messages.size, vm.messages.lastOrNull()) {
        if (vm.messages.isNotEmpty()) listState.scrollToItem(vm.messages.lastIndex, Int.MAX_VALUE)
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // The drawer receives the same target holders as ChatDialogs below, so choosing
                // rename, delete, project edit or memory suggestion there leads to the matching
                // dialog.
                ChatDrawerContent(vm, scope, drawerState, renameTarget, deleteTarget, projectEditor, projectEditorOpen, memorySuggestionTarget)
            }
        },
    ) {
        ChatGoBackdrop {
            // The title shows the conversation whose id matches vm.conversationId, and falls back
            // to "chat-go" when none of the loaded conversations matches.
            Scaffold(
                containerColor = Color.Transparent,
                // The top bar takes the status bar and the body the navigation bar and keyboard.
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
                topBar = {
                    TopAppBar(
                        title = {
                            Text(
                                text = vm.conversations.firstOrNull { it.id == vm.conversationId }?.title ?: "chat-go",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        navigationIcon = {
                            ChatGoIconButton(
                                icon = Icons.Outlined.Menu,
                                description = "Menu",
                                onClick = { scope.launch { OpenDrawerAction(drawerState)(this) } },
                                modifier = Modifier.padding(horizontal = 8.dp),
                            )
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                    )
                },
            ) { padding ->
                ChatScreenBody(
                    vm,
                    composerText,
                    listState,
                    composerFocus,
                    uploadingAttachments = vm.pendingAttachments.any { it.uploading },
                    attachmentUploadFailed = vm.pendingAttachments.any { it.error != null },
                    context,
                    cameraLauncher,
                    voiceLauncher,
                    attachmentPicker,
                    editTarget,
                    pendingCameraUri,
                )(padding)
            }
        }
    }

    // Composed after the drawer, with the same holders that the drawer and the message list write
    // into.
    ChatDialogs(vm, renameTarget, deleteTarget, projectEditor, projectEditorOpen, memorySuggestionTarget, editTarget)
    // Settings appear only while vm.showSettings is true.
    if (vm.showSettings) SettingsScreen(vm)
}
