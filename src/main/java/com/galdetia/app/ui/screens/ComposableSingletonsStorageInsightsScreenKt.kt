/*
 * Keeps the storage insights screen's static content as composable lambdas created once when the
 * object initializes, so each use shares one instance. The largest-files header takes
 * LazyItemScope as its receiver, so it can only be passed where a lazy list item is built. Its 24
 * dp spacer separates the header from the content above it.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Composable lambdas shared by the storage insights screen.
internal object ComposableSingletonsStorageInsightsScreenKt {

    /**
     * Tinted with the theme's onBackground color so the arrow contrasts with the screen
     * background. The auto-mirrored arrow flips in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back",
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    // Header above the list of the largest files.
    val largestFilesHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
        Text(
            "Largest Media Files",
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
