package com.galdetia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.galdetia.app.data.local.ThemeMode

val googleBlue = Color(0xFF1A73E8)
val googleRed = Color(0xFFD93025)

@Composable
fun GaldeTiaTheme(themeMode: ThemeMode, dynamicColor: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
