/*
 * Builds a storage summary from MediaViewModel.sortedMedia. The list is split into videos and
 * photos and totalled in three rows, and its 20 largest items are listed below. Both derived lists
 * are remembered against media, so they are rebuilt only when the library flow emits. Tapping a
 * large file opens the viewer on the largest-files list at that position, not on the whole
 * library.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.viewmodel.MediaViewModel
import java.util.Locale

/**
 * Totals of photos and videos and the largest files, each opening the viewer on that list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorageInsightsScreen(
    mediaViewModel: MediaViewModel,
    onBack: () -> Unit,
    onViewPhoto: (List<MediaItem>, Int) -> Unit
) {
    val context = LocalContext.current
    val media by mediaViewModel.sortedMedia.collectAsState()
    // partition puts the matching items in the first list, so the first list is videos and the
    // second is photos.
    val (videos, photos) = remember(media) { media.partition { it.isVideo } }
    // Sorts by descending size, and the sort is stable for ties. A library of fewer than 20 items
    // lists them all.
    val largest = remember(media) { media.sortedByDescending { it.size }.take(20) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Storage Insights", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsStorageInsightsScreenKt.backIcon) }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            item { TotalRow("Photos", photos) }
            item { TotalRow("Videos", videos) }
            item { TotalRow("Total", media) }
            item(content = ComposableSingletonsStorageInsightsScreenKt.largestFilesHeader)
            itemsIndexed(largest, key = { _, item -> item.id }) { index, item ->
                Column(Modifier.fillMaxWidth().clickable { onViewPhoto(largest, index) }) {
                    with(MediaItemRowContent(context, item)) { Content() }
                }
            }
        }
    }
}

// One line of totals: the label, the item count and their size.
@Composable
private fun TotalRow(label: String, items: List<MediaItem>) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // Shows the count and summed bytes of the given list, so an empty list shows "0 items · 0
        // B".
        Text("${items.size} items · ${formatBytes(items.sumOf { it.size })}", style = MaterialTheme.typography.bodyLarge)
    }
}

// Same units as MediaItem.formattedSize: 1,536,000 bytes gives "1.5 MB".
private fun formatBytes(bytes: Long): String {
    // This check also keeps log10 away from zero, where it would give negative infinity.
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB")
    // The unit is the whole part of the logarithm base 1024, capped at GB. For example, 5,000
    // bytes gives 1.23, so the unit is KB, and 5000 / 1024 prints as 4.9 KB. Sizes of 1024 GB and
    // up stay in GB.
    val unit = (Math.log10(bytes.toDouble()) / Math.log10(1024.0)).toInt().coerceAtMost(units.size - 1)
    // Locale.US keeps a decimal point whatever the device language.
    return String.format(Locale.US, "%.1f %s", bytes / Math.pow(1024.0, unit.toDouble()), units[unit])
}
