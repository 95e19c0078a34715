package com.prilalin.chatgo

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The lime is dark enough to read as text on the light backdrop and light enough for ink on top.
val chatGoLime = Color(0xFF7CC417)
val chatGoCyan = Color(0xFF06B6D4)
val chatGoInk = Color(0xFF0B0F14)

@Composable
fun ChatGoTheme(content: @Composable () -> Unit) {
    val colorScheme = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = chatGoLime, onPrimary = chatGoInk, secondary = chatGoCyan, onSecondary = chatGoInk)
    } else {
        lightColorScheme(primary = chatGoLime, onPrimary = chatGoInk, secondary = chatGoCyan, onSecondary = chatGoInk)
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
