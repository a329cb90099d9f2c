/*
 * Builds the app theme from two fixed palettes. isDark picks Dark or Light from Settings.theme or
 * the system setting, and ZyTheme turns that palette into a Material 3 color scheme while also
 * providing the palette itself through LocalZy. Composables inside ZyTheme read tokens through zy
 * or Zy, which both return LocalZy.current. Outside a ZyTheme the local falls back to Light, so
 * tokens still resolve but ignore the dark setting.
 */
package com.zenrodex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrodex.Settings

// Color tokens of the app, handed out via [LocalZy] and read as `zy.xxx`.
data class ZyColors(
    val bg: Color,
    val panel: Color,
    val surface: Color,
    val raised: Color,
    val text: Color,
    val muted: Color,
    val danger: Color,
    val accentContrast: Color,
    val accent: Color,
    val hl: Color,
    val border: Color,
    val gold: Color,
    val ink: Color,
    val track: Color,
    val kepan: Color,
    val jing: Color,
)

// Light and dark palettes.
private val Light = ZyColors(
    bg = Color(0xFFFAF8F3),
    panel = Color(0xFFF2EEE4),
    surface = Color(0xFFFFFFFF),
    raised = Color(0xFFE2DCCD),
    text = Color(0xFF1A1A1A),
    muted = Color(0xFF5C574E),
    danger = Color(0xFFB4271F),
    accentContrast = Color.White,
    accent = Color(0xFF2D7A8F),
    hl = Color(0xFF4472AC),
    border = Color(0xFFECE6D8),
    gold = Color(0xFFC4A15A),
    ink = Color(0xFF3F7D50),
    track = Color(0xFFE6E0D3),
    kepan = Color(0xFF6B5B95),
    jing = Color(0xFF8C4A2F),
)

/**
 * Here accentContrast equals bg, so content on the accent is dark, whereas Light uses white.
 */
private val Dark = ZyColors(
    bg = Color(0xFF1A1917),
    panel = Color(0xFF23221F),
    surface = Color(0xFF2B2A26),
    raised = Color(0xFF3A3833),
    text = Color(0xFFE6E1D9),
    muted = Color(0xFFA8A197),
    danger = Color(0xFFEC8270),
    accentContrast = Color(0xFF1A1917),
    accent = Color(0xFF5FB8CC),
    hl = Color(0xFF8AB4F0),
    border = Color(0xFF3A3833),
    gold = Color(0xFFC9A968),
    ink = Color(0xFF8CC79C),
    track = Color(0xFF34322E),
    kepan = Color(0xFFB3A6E0),
    jing = Color(0xFFE0A27E),
)

/**
 * With a static local, providing a new palette recomposes everything under the provider rather
 * than tracking single readers; the Light default applies when no provider is above.
 */
val LocalZy: ProvidableCompositionLocal<ZyColors> = staticCompositionLocalOf { Light }

// Default Material typography with body text tightened: no letter spacing, unspecified line height.
private val typography = Typography().let {
    // copy keeps every other Material text style at its default; only bodyLarge changes.
    it.copy(
        bodyLarge = it.bodyLarge.copy(
            letterSpacing = 0.sp, lineHeight = TextUnit.Unspecified
        )
    )
}

// Shorthand for a text style with only size and weight set.
fun title(size: TextUnit, weight: FontWeight = FontWeight.Bold) =
    TextStyle(fontSize = size, fontWeight = weight)

/** Reads the current color tokens from anywhere in the composition. */
val zy: ZyColors
    /**
     * A composable getter, so it can only be read during composition.
     */
    @Composable get() = LocalZy.current

/** The same palette as [zy], under the spelling some screens use. */
@get:JvmName("getZyPalette")
val Zy: ZyColors
    /**
     * Both zy and Zy would compile to a JVM getter named getZy, so this one is renamed to avoid
     * the clash.
     */
    @Composable get() = LocalZy.current

// A 3dp strip holding a 1dp faded gold line, 1dp below its top edge.
@Composable
fun GoldRule(modifier: Modifier = Modifier) {
    // The 3dp outer height leaves 1dp above and below the line.
    Box(modifier.fillMaxWidth().height(3.dp)) {
        // Padding comes before height, so the 1dp line starts 1dp down, drawn at 45% opacity of
        // the gold token.
        Box(Modifier.padding(top = 1.dp).fillMaxWidth().height(1.dp)
            .background(zy.gold.copy(alpha = 0.45f)))
    }
}

// Follows Settings.theme; any value other than "light" or "dark" uses the system setting.
@Composable
fun isDark(): Boolean = when (Settings.theme) {
    "light" -> false
    "dark" -> true
    else -> isSystemInDarkTheme()
}

@Composable
fun ZyTheme(content: @Composable () -> Unit) {
    // A single decision drives both the Material scheme and the provided palette, so they always
    // agree.
    val dark = isDark()
    val c = if (dark) Dark else Light
    // Both branches map the same tokens. Material surface takes the palette's bg, while the
    // palette's surface goes to surfaceVariant and secondaryContainer. Roles not set keep the
    // builder's light or dark defaults.
    val scheme = if (dark) {
        darkColorScheme(
            primary = c.accent,
            onPrimary = c.accentContrast,
            background = c.bg,
            onBackground = c.text,
            surface = c.bg,
            onSurface = c.text,
            surfaceVariant = c.surface,
            onSurfaceVariant = c.muted,
            outline = c.border,
            surfaceContainer = c.raised,
            secondaryContainer = c.surface,
        )
    } else {
        lightColorScheme(
            primary = c.accent,
            onPrimary = c.accentContrast,
            background = c.bg,
            onBackground = c.text,
            surface = c.bg,
            onSurface = c.text,
            surfaceVariant = c.surface,
            onSurfaceVariant = c.muted,
            outline = c.border,
            surfaceContainer = c.raised,
            secondaryContainer = c.surface,
        )
    }
    // The provider wraps MaterialTheme, so content sees both LocalZy and the color scheme.
    CompositionLocalProvider(LocalZy provides c) {
        MaterialTheme(
            colorScheme = scheme,
            typography = typography,
            content = content,
        )
    }
}
