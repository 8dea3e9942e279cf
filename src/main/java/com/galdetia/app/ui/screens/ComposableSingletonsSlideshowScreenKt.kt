/*
 * Holds the slideshow's fixed icon content as composable lambdas created once when the object
 * initializes, so every use shares the same instances. All three icons are tinted white.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Composable lambdas shared by the slideshow screen.
internal object ComposableSingletonsSlideshowScreenKt {

    /**
     * Uses the auto-mirrored arrow, so it points the other way in right-to-left layouts.
     */
    val exitSlideshowIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Exit Slideshow", tint = Color.White)
    }

    /**
     * Both skip icons are fixed at 28 dp, while the exit icon keeps Icon's default size.
     */
    val previousIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipPrevious, "Previous", Modifier.size(28.dp), tint = Color.White)
    }

    val nextIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipNext, "Next", Modifier.size(28.dp), tint = Color.White)
    }
}
