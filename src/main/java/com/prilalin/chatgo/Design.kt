/*
 * Draws the app's themed chrome as reusable Compose pieces: a full-screen backdrop, circular icon
 * buttons, pill badges, titled card sections, a brand tile and outlined text field colors. Each
 * piece reads MaterialTheme.colorScheme at composition time and mixes in the shared chatGoLime,
 * chatGoInk and chatGoCyan colors, so they follow whatever theme wraps them. An accent flag on the
 * button and badge switches from neutral surface colors to the lime fill or tint. ChatGoBackdrop
 * and ChatGoSection take slot lambdas and place the caller's content inside their own containers.
 */
package com.prilalin.chatgo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ChatGoBackdrop(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // Follows the system setting rather than MaterialTheme, so the backdrop's light or dark pair
    // can differ from an in-app theme override.
    val inDark = isSystemInDarkTheme()
    val top = if (inDark) Color(0xFF0D1117) else Color(0xFFF9F7EF)
    val bottom = if (inDark) Color(0xFF06080B) else Color(0xFFEDEBDD)
    // Glows are fainter in dark mode (0.09 and 0.06 alpha) than in light mode (0.20 and 0.13), so
    // they stay subtle against the darker gradient.
    val lime = chatGoLime.copy(alpha = if (inDark) 0.09f else 0.20f)
    val cyan = chatGoCyan.copy(alpha = if (inDark) 0.06f else 0.13f)

    Box(
        modifier = modifier
            .fillMaxSize()
            .drawBehind {
                // The gradient is painted first so both circles blend over it; drawBehind keeps
                // all of this underneath the content.
                drawRect(brush = Brush.verticalGradient(listOf(top, bottom)))
                // Center x is 1.08 of the width, so most of the circle falls off the right edge:
                // at 400 px wide, radius 312 and center x 432 leave a lime arc near the top-right
                // corner.
                drawCircle(lime, radius = size.width * 0.78f, center = Offset(size.width * 1.08f, size.height * 0.04f))
                // A negative x offset (-72 px at 400 px wide) with radius 248 gives a cyan arc
                // entering from the left at about 72% of the height.
                drawCircle(cyan, radius = size.width * 0.62f, center = Offset(-size.width * 0.18f, size.height * 0.72f))
            },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

@Composable
fun ChatGoIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    enabled: Boolean = true,
    size: Dp = 44.dp,
) {
    // Passing onClick makes the Surface itself clickable and honour enabled, so no separate
    // clickable modifier is needed.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        color = if (accent) chatGoLime else MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = if (accent) chatGoInk else MaterialTheme.colorScheme.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (accent) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.8f)),
        modifier = modifier.size(size).alpha(if (enabled) 1f else 0.38f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The icon scales with the button: the default 44.dp gives about 20.2.dp, keeping the
            // same proportion at any size.
            Icon(icon, description, modifier = Modifier.size(size * 0.46f))
        }
    }
}

@Composable
fun ChatGoBadge(text: String, modifier: Modifier = Modifier, accent: Boolean = false) {
    // The accent badge uses a translucent lime fill and border with solid lime text, while the
    // neutral badge keeps theme surface colors.
    Surface(
        shape = CircleShape,
        color = if (accent) chatGoLime.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surfaceContainerHigh,
        border = BorderStroke(1.dp, if (accent) chatGoLime.copy(alpha = 0.5f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)),
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A 6.dp dot that takes the same color as the label.
            Box(Modifier.size(6.dp).background(if (accent) chatGoLime else MaterialTheme.colorScheme.onSurfaceVariant, CircleShape))
            Text(
                text.uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = if (accent) chatGoLime else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun ChatGoSection(
    eyebrow: String,
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(eyebrow.uppercase(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The 4.dp spacer only appears with a title, so an eyebrow-only section has no extra gap.
        title?.let {
            Spacer(Modifier.size(4.dp))
            Text(it, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface)
        }
        Spacer(Modifier.size(10.dp))
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The caller's ColumnScope content runs directly in this padded column, so its
            // children get 12.dp spacing without adding their own.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
        }
    }
}

@Composable
fun ChatGoBrandMark(size: Dp = 36.dp) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = chatGoLime,
        contentColor = chatGoInk,
        modifier = Modifier.size(size),
    ) {
        // Icon size is half the tile (18.dp at the default 36.dp); the null description makes it
        // decorative for accessibility.
        Box(contentAlignment = Alignment.Center) { Icon(Icons.Outlined.AutoAwesome, null, modifier = Modifier.size(size * 0.5f)) }
    }
}

/**
 * Borders stay transparent until focus, when they turn lime at 0.8 alpha, so unfocused fields show
 * only their filled container.
 */
@Composable
fun chatGoFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MaterialTheme.colorScheme.onSurface,
    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
    disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    disabledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
    cursorColor = chatGoLime,
    focusedBorderColor = chatGoLime.copy(alpha = 0.8f),
    unfocusedBorderColor = Color.Transparent,
    disabledBorderColor = Color.Transparent,
    focusedLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
    unfocusedLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
    focusedTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
    unfocusedTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
    focusedLabelColor = chatGoLime,
    unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
    focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
    unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
)
