package com.galdetia.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galdetia.app.ui.theme.googleBlue
import com.galdetia.app.ui.theme.googleRed

// Composable lambdas shared by the search screen.
internal object ComposableSingletonsSearchScreenKt {

    // Placeholder of the search field.
    val searchPlaceholder: @Composable () -> Unit = {
        Text(
            "Search photos, dates, videos...",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    // Leading icon of the search field.
    val searchLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, "Search", tint = googleBlue)
    }

    // Icon of the button that clears the query.
    val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Clear,
            "Clear search",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // Badge shown on streamed videos.
    val youtubeStreamBadge: @Composable () -> Unit = {
        Text(
            "\u25b6 YouTube 4K Stream",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = googleRed,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
