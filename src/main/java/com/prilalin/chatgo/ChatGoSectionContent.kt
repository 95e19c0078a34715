/*
 * Draws an app section inside a column: a row with the app name, build version and an update
 * button, then an optional update status line and a button that posts a test notification. Each
 * composition reads the update state from the view model, and update clicks go to
 * ChatGoUpdateAction.
 */
package com.prilalin.chatgo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Implementing the composable function type lets an instance be passed wherever ColumnScope
 * content is expected; the scope argument itself is never read.
 */
internal class ChatGoSectionContent(
    private val vm: ChatViewModel,
    private val context: Context,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ): Unit =
        run {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f, true) gives the text column all width the button leaves, so the
                // button sits at the row's end.
                Column(
                    modifier = Modifier.weight(1f, true),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "chat-go",
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = BuildConfig.VERSION_NAME,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // remember(vm) keeps one action object across recompositions and builds a new one
                // only when vm changes; the button is disabled while vm.updating is true.
                TextButton(
                    onClick = remember(vm) { ChatGoUpdateAction(vm) },
                    enabled = !vm.updating,
                    colors = ButtonDefaults.textButtonColors(contentColor = chatGoLime),
                    content = { UpdateButtonContent(vm) },
                )
            }
            // A local copy lets the null check smart-cast; a null status hides the line.
            val status = vm.updateStatus
            if (status != null) {
                // A status starting with "Update failed" is shown in the error color, any other
                // text in the muted color.
                Text(
                    text = status,
                    color = if (status.startsWith("Update failed")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This button has no enabled condition, so it stays clickable during an update.
            TextButton(
                onClick = {
                    NotificationHelper.show(context, "chat-go", "Notifications are working.", null)
                },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant),
                content = { Text("Test notification") },
            )
        }
}
