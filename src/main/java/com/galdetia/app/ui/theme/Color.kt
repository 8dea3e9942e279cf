package com.galdetia.app.ui.theme

import androidx.compose.ui.graphics.Color

val googleBlue = Color(0xFF4285F4)
val googleRed = Color(0xFFEA4335)
// A lighter blue keeps the primary colour readable on dark surfaces.
val googleBlueLight = Color(0xFF8AB4F8)
