/*
 * Builds the app's Material 3 theme by choosing the dark or light scheme from darkTheme. It paints
 * the hosting window's status bar with that scheme's background and sets the icon contrast to
 * match. The scheme and Typography then go to MaterialTheme for the wrapped content.
 */
package com.solroria.verifyapp.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColorScheme: ColorScheme = darkColorScheme(primary = VPPrimary, onPrimary = VPTextPrimary, secondary = VPSecondary, tertiary = VPAccent, background = VPDarkBg, onBackground = VPTextPrimary, surface = VPDarkSurface, onSurface = VPTextPrimary, surfaceVariant = VPDarkCard, onSurfaceVariant = VPTextSecondary, error = VPError)
/**
 * Unlike the dark scheme, onBackground, onSurface and onSurfaceVariant are left at the
 * lightColorScheme defaults.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(primary = VPPrimary, onPrimary = VPTextPrimary, secondary = VPSecondary, tertiary = VPAccent, background = VPLightBg, surface = VPLightSurface, surfaceVariant = VPLightCard, error = VPError)
@Composable
fun VerifyAppTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val view = LocalView.current
    // Edit mode has no real Activity window, so the status bar work is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so a change of darkTheme also
        // updates the status bar.
        SideEffect {
            // Unwrap the context chain to find the hosting Activity
            var context: Context = view.context
            var activity: Activity? = null
            // Stops at the first Activity or at a context that is not a ContextWrapper. In the
            // second case activity stays null.
            while (context is ContextWrapper) {
                if (context is Activity) { activity = context; break }
                context = context.baseContext
            }
            // Without a hosting Activity there is no window to style, so the effect ends here.
            val window = activity?.window ?: return@SideEffect
            window.statusBarColor = colorScheme.background.toArgb()
            // Light status bar appearance means dark icons, which is wanted on the light
            // background.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }
    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
