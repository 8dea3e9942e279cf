/*
 * Shows a bottom sheet that splits the library's videos into pending and backed-up lists and can
 * back up all pending ones in one batch. The sheet's state comes from the view model's sorted
 * media and from flows held by YouTubeBackupManager, collected so that any change recomposes it.
 * Both lists are recomputed only when the media or the backed-up id set changes. A click launches
 * the batch upload in a composition-bound coroutine. While the manager reports a backup running,
 * the sheet shows a progress bar and the current title, and the button stays disabled.
 */
package com.galdetia.app.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.data.youtube.YouTubeBackupManager
import com.galdetia.app.ui.viewmodel.MediaViewModel
import kotlinx.coroutines.launch

/**
 * Hands the given list to the manager as one batch, so the caller fixes the set of videos at the
 * moment it calls.
 */
suspend fun backupPendingVideos(context: Context, pendingVideos: List<MediaItem>) {
    YouTubeBackupManager.backupMultipleVideos(
        context,
        pendingVideos
    )
}

/**
 * Lists the library's videos not yet backed up and those already backed up; "Back up all" sends
 * the pending ones.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YouTubeBackupSheet(mediaViewModel: MediaViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val media by mediaViewModel.sortedMedia.collectAsState()
    val backedUpIds by YouTubeBackupManager.backedUpVideoIds.collectAsState()
    val isBackingUp by YouTubeBackupManager.isBackingUp.collectAsState()
    val progress by YouTubeBackupManager.backupProgress.collectAsState()
    val currentTitle by YouTubeBackupManager.currentBackupTitle.collectAsState()
    val message by YouTubeBackupManager.lastBackupMessage.collectAsState()
    // The manager reads its own set, so backedUpIds is a key only to recompute on changes.
    val pending = remember(media, backedUpIds) { YouTubeBackupManager.getPendingVideos(media) }
    val backedUp = remember(media, backedUpIds) { YouTubeBackupManager.getBackedUpVideos(media) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("YouTube backup", style = MaterialTheme.typography.titleLarge)
            Text("${pending.size} pending, ${backedUp.size} backed up")
            if (isBackingUp) {
                // LinearProgressIndicator draws a fraction from 0 to 1, so backupProgress is read
                // as that fraction.
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                Text(currentTitle, style = MaterialTheme.typography.bodySmall)
            }
            message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // The list sent is the pending list from the latest recomposition; the button is
            // disabled with nothing pending or a backup running, so this sheet cannot start a
            // second batch.
            Button(
                onClick = { scope.launch { backupPendingVideos(context, pending) } },
                enabled = pending.isNotEmpty() && !isBackingUp
            ) { Text("Back up all") }
            // The height cap makes the list scroll inside the sheet instead of pushing it taller
            // than 400 dp.
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                // Both headers are always emitted, so an empty section still shows its title.
                item { Text("Pending", style = MaterialTheme.typography.titleSmall) }
                items(pending) { VideoRow(it) }
                item { Text("Backed up", style = MaterialTheme.typography.titleSmall) }
                items(backedUp) { VideoRow(it) }
            }
        }
    }
}

/**
 * The name takes all width left by the duration and is cut to one line, so long names never push
 * the duration off the row.
 */
@Composable
private fun VideoRow(item: MediaItem) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(item.displayName, Modifier.weight(1f), maxLines = 1)
        Text(item.formattedDuration)
    }
}
