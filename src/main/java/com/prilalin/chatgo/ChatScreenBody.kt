/*
 * Builds the chat screen's body as one column: an optional error banner, then a loading spinner,
 * an empty-state view or the message list, then a thin progress bar, the pending attachments and
 * the composer. Everything it shows is read from the view model or from state holders and
 * launchers the caller passes in, so the caller owns the composer text, the edit target, the
 * pending camera Uri and all three activity-result launchers. Camera and voice capture are started
 * here, but their results come back through those launchers. The camera path therefore records its
 * target Uri before launching, since the picture contract only returns a Boolean.
 */
package com.prilalin.chatgo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

/**
 * Keeps no state of its own; every value comes from the constructor, and the two upload flags are
 * plain Booleans read as fixed for the life of this instance.
 */
internal class ChatScreenBody(private val vm: ChatViewModel, private val composerText: MutableState<String>, private val listState: LazyListState, private val composerFocus: FocusRequester, private val uploadingAttachments: Boolean, private val attachmentUploadFailed: Boolean, private val context: Context, private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>, private val voiceLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, private val attachmentPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>, private val editTarget: MutableState<UiMessage?>, private val pendingCameraUri: MutableState<Uri?>) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The caller's padding is applied first, then system-bar and keyboard insets, so the
        // composer at the bottom stays above the navigation bar and the on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // Shown only while vm.error is non-null, and the banner displays that string as it is.
            vm.error?.let {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 14.dp,
                            vertical = 8.dp,
                        ),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Text(
                        it,
                        modifier = Modifier.padding(
                            horizontal = 12.dp,
                            vertical = 10.dp,
                        ),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
            // The spinner appears only when nothing is loaded yet; if messages already exist
            // during a load, the list stays visible and only the linear bar below signals
            // progress.
            if (vm.loadingConversation && vm.messages.isEmpty()) {
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (vm.messages.isEmpty()) {
                // A suggestion fills the composer and focuses it but does not send anything.
                EmptyState(
                    modifier = Modifier.weight(1f),
                    onSuggestion = {
                        composerText.value = it
                        composerFocus.requestFocus()
                    })
            } else {
                // Each of the three branches takes weight(1f), so the middle area fills whatever
                // height the banner, bar, attachment row and composer leave.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(
                        vertical = 8.dp,
                    ),
                ) {
                    // Computed once per list composition and handed to every item. For user,
                    // assistant(id 5), user, the value is 5 even though the newest message is the
                    // user's, and it is null when no assistant message exists.
                    val lastAssistantId = vm.messages.lastOrNull { it.role == "assistant" }?.id
                    // Keying by id ties item state and scroll position to messages as they change;
                    // ids must be unique, because duplicate keys make LazyColumn throw.
                    items(vm.messages, key = { it.id }) { message ->
                        MessageItem(message, vm, lastAssistantId, editTarget = editTarget)
                    }
                }
            }

            // A 2dp bar that is visible while a reply streams or a conversation loads.
            if (vm.streaming || vm.loadingConversation) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp),
                    color = chatGoLime,
                    trackColor = Color.Transparent,
                )
            }

            PendingAttachmentBar(vm.pendingAttachments, onRemove = vm::removePendingAttachment)

            // Sending is disabled during streaming or loading. onSend clears the field right after
            // vm.send, and the picker is limited to images, PDF, .docx, text and JSON.
            Composer(
                text = composerText.value,
                focusRequester = composerFocus,
                onTextChange = { composerText.value = it },
                sendEnabled = !vm.streaming && !vm.loadingConversation,
                streaming = vm.streaming,
                uploadingAttachments = uploadingAttachments,
                hasAttachments = vm.pendingAttachments.isNotEmpty(),
                attachmentUploadFailed = attachmentUploadFailed,
                onCamera = {
                    launchCamera(
                        context = context,
                        cameraLauncher = cameraLauncher,
                        pendingCameraUri = pendingCameraUri,
                        vm = vm
                    )
                },
                onVoice = { launchVoice(voiceLauncher, vm) },
                onAttach = {
                    attachmentPicker.launch(
                        arrayOf(
                            "image/*",
                            "application/pdf",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                            "text/*",
                            "application/json",
                        )
                    )
                },
                onCancel = vm::stopStreaming,
                onSend = { value ->
                    vm.send(value)
                    composerText.value = ""
                },
            )
        }
    }

    /**
     * The photo goes into a "camera" folder under the cache directory with a millisecond timestamp
     * name. Every exception in this block, whether from the file provider or the launch, is
     * reported with the same message.
     */
    private fun launchCamera(
        context: Context,
        cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
        pendingCameraUri: MutableState<Uri?>,
        vm: ChatViewModel,
    ) {
        runCatching {
            val target = File(context.cacheDir, "camera").apply { mkdirs() }
            val file = File(target, "photo-${System.currentTimeMillis()}.jpg")
            // The authority must match a provider declared as packageName plus ".fileprovider"
            // whose paths cover the cache folder; otherwise getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
            // Set before launching because the result only says whether a picture was taken, so
            // the Uri is the only record of where it was written.
            pendingCameraUri.value = uri
            cameraLauncher.launch(uri)
        }.onFailure { vm.reportError("No camera app available.") }
    }

    private fun launchVoice(
        voiceLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        vm: ChatViewModel,
    ) {
        // Requests free-form dictation with a prompt; the transcript arrives in the ActivityResult
        // that the caller's voiceLauncher handles.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your message")
        }
        // When no activity can handle the recognizer intent, launch throws, and that exception
        // becomes a user-visible error instead of a crash.
        runCatching { voiceLauncher.launch(intent) }
            .onFailure { vm.reportError("No speech recognition app available.") }
    }
}
