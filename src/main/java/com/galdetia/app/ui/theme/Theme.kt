/*
 * Chooses the app's Material colour scheme from a theme mode and a dynamic-colour switch, then
 * wraps the content in MaterialTheme.
 */
package com.galdetia.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.galdetia.app.data.local.ThemeMode

/**
 * Only primary and error are set; every other role keeps the defaults of the light or dark scheme
 * builder.
 */
private val LightColors = lightColorScheme(primary = googleBlue, error = googleRed)
private val DarkColors = darkColorScheme(primary = googleBlueLight, error = googleRed)

/**
 * SYSTEM follows the device's dark setting. Dynamic colour needs Android 12 (SDK 31) or later;
 * below that the fixed schemes are used even when it is on.
 */
@Composable
fun GaldeTiaTheme(
    themeMode: ThemeMode,
    dynamicColor: Boolean,
    content: @Composable () -> Unit
) {
    val dark = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // With dynamicColor on and SDK 30, for example, this branch is skipped and DarkColors or
    // LightColors is used.
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The context is read only here, because only the dynamic schemes need it.
        val context = LocalContext.current
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (dark) DarkColors else LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
