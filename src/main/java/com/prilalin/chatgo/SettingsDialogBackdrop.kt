/*
 * Draws the full-screen settings panel: a fixed header row with a close button, a title and a Save
 * button, then a scrolling column of five titled sections. SettingsDialogBackdrop holds the view
 * model and the three editable MutableState values for instructions, base URL and token. It hands
 * those same holders to the section contents and to the save action, so edits and the Save click
 * work on shared state. Callers must invoke ChatGoBackdrop inside a Box, because it is an
 * extension on BoxScope.
 */
package com.prilalin.chatgo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The three MutableState fields are object references, so ConnectionContent, PersonalityContent
 * and the save action all see the same holders. The context goes only to the App section.
 */
class SettingsDialogBackdrop(
    private val vm: ChatViewModel,
    private val instructions: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val token: MutableState<String>,
    private val context: Context,
) {
    /**
     * Public entry point that only delegates to ChatGoBackdropFrame, so layout changes belong
     * there.
     */
    @Composable
    fun BoxScope.ChatGoBackdrop() {
        ChatGoBackdropFrame()
    }

    @Composable
    @Suppress(
        "LongMethod",
    )
    private fun BoxScope.ChatGoBackdropFrame() {
        // The insets padding keeps the top, bottom and side edges clear of system bars and
        // cutouts. imePadding then shrinks the column while the keyboard is open, so the scrolling
        // body ends above it.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing
                            .only(WindowInsetsSides.Top + WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal),
                    )
                    .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header sits outside the scrolling column, so it stays in place while the
            // sections scroll.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChatGoIconButton(
                    icon = Icons.Outlined.Close,
                    description = "Close settings",
                    onClick = remember(vm) { SettingsDialogCloseAction(vm) },
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the title column all the width left after the close button, the
                // 12 dp spacer and Save, which pushes Save to the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "SETTINGS",
                        color = chatGoLime,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = "Control room",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.headlineLarge,
                    )
                }
                Button(
                    onClick =
                        remember(vm) {
                            SettingsDialogSaveAction(vm, instructions, baseUrl, token)
                        },
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = chatGoLime, contentColor = chatGoInk),
                ) {
                    Text("Save", style = MaterialTheme.typography.labelMedium)
                }
            }

            // weight(1f) gives the body exactly the height left under the header, so
            // verticalScroll gets a bounded viewport. The 18 dp spacing separates the sections.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Connection and Personality receive the same state holders the save action was
                // built with, so text edited here lands in those holders.
                ChatGoSection(
                    title = "Connection",
                    eyebrow = "Server",
                    content = { ConnectionContent(baseUrl = baseUrl, token = token) },
                )
                ChatGoSection(
                    title = "Personality",
                    eyebrow = "Custom instructions",
                    content = { PersonalityContent(vm = vm, instructions = instructions) },
                )
                ChatGoSection(
                    title = "Memory",
                    eyebrow = "Saved context",
                    content = { MemoryContent(vm = vm) },
                )
                ChatGoSection(
                    title = "Usage",
                    eyebrow = "Limits",
                    content = { UsageContent(vm = vm) },
                )
                // This is the only section that needs the Android context.
                ChatGoSection(
                    title = "App",
                    eyebrow = "This build",
                    content = { AppContent(vm = vm, context = context) },
                )
                // Adds room after the last section so it does not sit flush against the bottom
                // padding when scrolled to the end.
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}
