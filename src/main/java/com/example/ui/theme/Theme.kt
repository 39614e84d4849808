/*
 * Wraps content in MaterialTheme with one of two fixed color schemes built from the palette. The
 * darkTheme flag picks the scheme and follows the system setting unless the caller passes a value.
 * Outside the layout editor, the function also paints the window's status bar with the chosen
 * scheme's background and sets the icon contrast to match.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Roles not listed here, such as tertiary, keep darkColorScheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = RoyalBlue,
    onPrimary = Color.White,
    primaryContainer = DeepBlue,
    onPrimaryContainer = Color.White,
    secondary = GradientBlueMiddle,
    onSecondary = Color.White,
    background = DarkBackground,
    onBackground = OnDarkText,
    surface = DarkSurface,
    onSurface = OnDarkText,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = OnDarkTextMuted,
    outline = DarkBorder,
    error = StatusError
)

/**
 * Mirrors the dark scheme's roles, except that the primary container is a fixed pale blue with
 * DeepBlue content on it.
 */
private val LightColorScheme = lightColorScheme(
    primary = RoyalBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE6F0FF),
    onPrimaryContainer = DeepBlue,
    secondary = GradientBlueMiddle,
    onSecondary = Color.White,
    background = LightBackground,
    onBackground = OnLightText,
    surface = LightSurface,
    onSurface = OnLightText,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = OnLightTextMuted,
    outline = LightBorder,
    error = StatusError
)

@Composable
fun RobosolInternXTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) {
        DarkColorScheme
    } else {
        LightColorScheme
    }
    val view = LocalView.current
    // The Activity cast below only holds in a running app, so the window work is skipped while
    // previewing.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the status bar follows any later
        // switch of darkTheme.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            // A light status bar appearance gives dark icons, which are needed over the near-white
            // LightBackground.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
