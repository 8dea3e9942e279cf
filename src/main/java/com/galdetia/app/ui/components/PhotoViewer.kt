/*
 * Shows media items one page at a time: images can be zoomed and videos play on a tap. The top bar
 * shows the current item's name and position. Every action reads `item`, which is looked up from
 * the pager's current page on each recomposition, so favoriting, sharing, deleting, details and
 * backup follow the page in view. Backup state comes from the shared YouTubeBackupManager flows,
 * which the viewer only reads. A backup is started from BackupDialog and runs in a coroutine
 * through backupVideoFromViewer. Dialog visibility is local remembered state that buttons set and
 * dismissals clear.
 */
package com.galdetia.app.ui.components

import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.data.youtube.YouTubeBackupManager
import kotlinx.coroutines.launch

/**
 * Full-screen pager over mediaList. The bottom actions act on the item on screen; in trash mode
 * they are Restore and Delete forever.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoViewer(
    mediaList: List<MediaItem>,
    initialIndex: Int,
    onBack: () -> Unit,
    onFavorite: (MediaItem) -> Unit,
    onDelete: (MediaItem) -> Unit,
    onShare: (MediaItem) -> Unit,
    isTrashMode: Boolean,
    favoriteIds: Set<Long>,
    onRestore: (MediaItem) -> Unit,
    onDeleteForever: (MediaItem) -> Unit
) {
    // Read during composition because the backup coroutine launched below is not composable and
    // can only use a context passed to it.
    val context = LocalContext.current
    // Tied to this composable, so a backup launched with it is cancelled if the viewer leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The page-count lambda reads mediaList.size, so the pager follows a list that grows or
    // shrinks; initialIndex only sets the first page shown.
    val pagerState = rememberPagerState(initialPage = initialIndex) { mediaList.size }
    // When getOrNull finds no item, for example page 0 of an empty list, the function returns
    // before the Scaffold and nothing is drawn.
    val item = mediaList.getOrNull(pagerState.currentPage) ?: return
    // Only used to show the cloud-done icon when the item on screen is already in this set.
    val backedUpIds by YouTubeBackupManager.backedUpVideoIds.collectAsState()
    val isBackingUp by YouTubeBackupManager.isBackingUp.collectAsState()
    val progress by YouTubeBackupManager.backupProgress.collectAsState()
    val message by YouTubeBackupManager.lastBackupMessage.collectAsState()
    var showDetails by remember { mutableStateOf(false) }
    var showBackup by remember { mutableStateOf(false) }
    // The manager's message is shown only once a backup was started from this viewer.
    var backupStarted by remember { mutableStateOf(false) }

    Scaffold(
        containerColor = Color.Black,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(item.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${pagerState.currentPage + 1} / ${mediaList.size}", style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    if (item.id in backedUpIds) Icon(Icons.Filled.CloudDone, "Backed up", Modifier.padding(12.dp))
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        bottomBar = {
            Surface(color = Color.Black, contentColor = Color.White) {
                // navigationBarsPadding keeps the status line and buttons above the system
                // navigation bar in this full-screen view.
                Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
                    // Progress takes priority: while isBackingUp is true, any message the manager
                    // holds stays hidden.
                    if (isBackingUp) {
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                        // progress is a fraction, so the label multiplies by 100 and truncates;
                        // 0.456 shows as 45%.
                        Text("Backing up… ${(progress * 100).toInt()}%", Modifier.padding(8.dp))
                    } else if (backupStarted) {
                        message?.let { Text(it, Modifier.padding(8.dp)) }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // Trash mode replaces Favorite, Share and Backup with one Restore button,
                        // while Details appears in both modes.
                        if (isTrashMode) {
                            IconButton(onClick = { onRestore(item) }) { Icon(Icons.Filled.Restore, "Restore") }
                        } else {
                            // Favorite state comes from favoriteIds rather than the item's own
                            // flag, so the icon matches the set held by the caller.
                            val isFavorite = item.id in favoriteIds
                            // The callback gets a copy whose isFavorite is the state before the
                            // tap; an item whose id is in favoriteIds is sent with true and is
                            // labelled Unfavorite.
                            IconButton(onClick = { onFavorite(item.copy(isFavorite = isFavorite)) }) {
                                Icon(
                                    if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                    if (isFavorite) "Unfavorite" else "Favorite"
                                )
                            }
                            IconButton(onClick = { onShare(item) }) { Icon(Icons.Filled.Share, "Share") }
                            if (item.isVideo) {
                                // Disabled while the manager reports any backup running, whether
                                // or not it was started from this viewer.
                                IconButton(onClick = { showBackup = true }, enabled = !isBackingUp) {
                                    Icon(Icons.Filled.CloudUpload, "Back up to YouTube")
                                }
                            }
                        }
                        IconButton(onClick = { showDetails = true }) { Icon(Icons.Filled.Info, "Details") }
                        // Both modes end with a delete button that receives the item on screen:
                        // Delete forever in trash mode, an ordinary delete otherwise.
                        if (isTrashMode) {
                            IconButton(onClick = { onDeleteForever(item) }) { Icon(Icons.Filled.DeleteForever, "Delete forever") }
                        } else {
                            IconButton(onClick = { onDelete(item) }) { Icon(Icons.Filled.Delete, "Delete") }
                        }
                    }
                }
            }
        }
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            key = { mediaList[it].id },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) { page ->
            val media = mediaList[page]
            // Each page renders from its own `media`, not from `item`, so neighbouring pages
            // composed by the pager show their own content.
            if (media.isVideo) VideoPage(media) else ZoomableImage(media)
        }
    }

    // The rows are built from the current item's formatted fields each time the dialog composes.
    if (showDetails) {
        AlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = { TextButton(onClick = { showDetails = false }) { Text("Close") } },
            title = { Text("Details") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // listOfNotNull drops Duration for non-videos and Folder when bucketName is
                    // null, so a photo with no folder shows four rows.
                    listOfNotNull(
                        "Name" to item.displayName,
                        "Date" to item.formattedDateTime,
                        "Size" to item.formattedSize,
                        "Resolution" to item.formattedResolution,
                        if (item.isVideo) "Duration" to item.formattedDuration else null,
                        item.bucketName?.let { "Folder" to it }
                    ).forEach { (label, value) ->
                        Column {
                            Text(label, style = MaterialTheme.typography.labelSmall)
                            Text(value)
                        }
                    }
                }
            }
        )
    }
    if (showBackup) {
        // The dialog receives the item on screen when it opens; on confirm it is closed first,
        // then the backup is marked as started here and launched.
        BackupDialog(item, onDismiss = { showBackup = false }) { title, description, privacy, openApp ->
            showBackup = false
            backupStarted = true
            // The context and item captured above are passed on together with the title,
            // description, privacy string and openApp flag from the dialog.
            scope.launch { backupVideoFromViewer(context, item, title, description, privacy, openApp) }
        }
    }
}

/** Pinch zoom and pan through detectZoomAndPan, drawn with a graphics layer. */
@Composable
private fun ZoomableImage(item: MediaItem) {
    // Zoom and pan are remembered per page composition, so a page the pager has disposed comes
    // back at scale 1 with no offset.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    AsyncImage(
        model = item.uri,
        contentDescription = item.displayName,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectZoomAndPan(scale, offset) }
            .graphicsLayer {
                // The layer reads the states inside its block, so each gesture change redraws the
                // image without recomposing AsyncImage.
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            }
    )
}

/** A play button stands in for the video; a tap opens it in a VideoView and starts it. */
@Composable
private fun VideoPage(item: MediaItem) {
    // Starts false for each new composition of the page, so a disposed page returns showing the
    // play button.
    var playing by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (playing) {
            // factory runs only when the view is first created, so the URI is set and playback
            // started once per VideoView.
            AndroidView(
                factory = { VideoView(it).apply { setVideoURI(item.uri); start() } },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // A 72 dp touch target around a 56 dp icon, centred in the page by the Box.
            IconButton(onClick = { playing = true }, modifier = Modifier.size(72.dp)) {
                Icon(Icons.Filled.PlayArrow, "Play", tint = Color.White, modifier = Modifier.size(56.dp))
            }
        }
    }
}

/**
 * Collects the upload fields and hands them to onConfirm. The title starts as the item's display
 * name, the description as empty, privacy as UNLISTED and openApp as off.
 */
@Composable
private fun BackupDialog(
    item: MediaItem,
    onDismiss: () -> Unit,
    onConfirm: (title: String, description: String, privacy: String, openApp: Boolean) -> Unit
) {
    // The fields are remembered without keys, so they reset only when the dialog re-enters
    // composition, which happens each time showBackup is set.
    var title by remember { mutableStateOf(item.displayName) }
    var description by remember { mutableStateOf("") }
    var privacy by remember { mutableStateOf("UNLISTED") }
    var openApp by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Back up to YouTube") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true)
                OutlinedTextField(description, { description = it }, label = { Text("Description") })
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only the chip equal to privacy shows as selected, and the chosen string is
                    // passed on unchanged.
                    listOf("PUBLIC", "UNLISTED", "PRIVATE").forEach { p ->
                        FilterChip(selected = privacy == p, onClick = { privacy = p }, label = { Text(p) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // openApp is only stored here and forwarded through onConfirm with the other
                    // fields.
                    Checkbox(checked = openApp, onCheckedChange = { openApp = it })
                    Text("Open YouTube app")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(title, description, privacy, openApp) }) { Text("Back up") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
