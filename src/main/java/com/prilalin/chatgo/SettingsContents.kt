package com.prilalin.chatgo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

internal class SettingsDialogCloseAction(private val vm: ChatViewModel) : () -> Unit {
    override fun invoke() = vm.dismissSettings()
}

internal class SettingsDialogSaveAction(
    private val vm: ChatViewModel,
    private val instructions: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val token: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val instructionsChanged = instructions.value.trim() != vm.customInstructions
        // The connection is stored first so the instructions go to the server just chosen.
        vm.saveSettings(baseUrl.value, token.value)
        if (instructionsChanged && token.value.isNotBlank()) vm.saveCustomInstructions(instructions.value)
    }
}

internal class ChatGoUpdateAction(private val vm: ChatViewModel) : () -> Unit {
    override fun invoke() = vm.checkForUpdate()
}

/** A full-width outlined field bound to [state], in the app's field colours. */
@Composable
internal fun ChatGoField(state: MutableState<String>, label: String?, singleLine: Boolean = true, minLines: Int = 1, password: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = label?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = minLines,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        colors = chatGoFieldColors(),
    )
}

@Composable
internal fun ConnectionContent(baseUrl: MutableState<String>, token: MutableState<String>) {
    ChatGoField(state = baseUrl, label = "Server URL")
    ChatGoField(state = token, label = "API token", password = true)
}

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun PersonalityContent(vm: ChatViewModel, instructions: MutableState<String>) {
    ChatGoField(state = instructions, label = "Custom instructions", singleLine = false, minLines = 3)
}

@Composable
internal fun MemoryContent(vm: ChatViewModel) {
    MemoryEditor(memories = vm.globalMemories, onDelete = vm::deleteGlobalMemory, onAdd = vm::addGlobalMemory)
}

/** A memory list with delete buttons and a field that adds one; used by settings and the project editor. */
@Composable
internal fun MemoryEditor(memories: List<MemoryInfo>, onDelete: (String) -> Unit, onAdd: (String) -> Unit) {
    if (memories.isEmpty()) Text("No saved memories", color = MaterialTheme.colorScheme.onSurfaceVariant)
    memories.forEach { memory ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(memory.text, modifier = Modifier.weight(1f))
            IconButton(onClick = { onDelete(memory.id) }) { Icon(Icons.Outlined.Delete, "Delete memory") }
        }
    }
    val draft = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f)) { ChatGoField(state = draft, label = "New memory") }
        TextButton(
            onClick = {
                onAdd(draft.value)
                draft.value = ""
            },
            enabled = draft.value.isNotBlank(),
        ) { Text("Add") }
    }
}

@Composable
internal fun UsageContent(vm: ChatViewModel) {
    val usage = vm.usage
    val meters = listOfNotNull(
        usage?.rolling?.let { "Rolling" to it },
        usage?.weekly?.let { "Weekly" to it },
        usage?.monthly?.let { "Monthly" to it },
    )
    val error = vm.usageError
    when {
        vm.usageLoading -> CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        error != null -> Text(error, color = MaterialTheme.colorScheme.error)
        meters.isEmpty() -> Text("No usage data", color = MaterialTheme.colorScheme.onSurfaceVariant)
        else -> meters.forEach { (label, meter) ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(label, style = MaterialTheme.typography.titleSmall)
                LinearProgressIndicator(
                    progress = { (meter.percent / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = chatGoLime,
                )
                Text(
                    "${meter.percent}% · ${meter.status} · resets ${meter.resetsAt}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
internal fun ColumnScope.AppContent(vm: ChatViewModel, context: Context) = ChatGoSectionContent(vm, context)(this)

@Composable
internal fun UpdateButtonContent(vm: ChatViewModel) {
    if (vm.updating) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.size(8.dp))
        Text("Checking…")
    } else {
        Text("Update")
    }
}
