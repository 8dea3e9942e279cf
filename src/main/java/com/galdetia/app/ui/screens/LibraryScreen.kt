/*
 * Lays out the main photo grid: a chip row to pick a TimelineViewMode and change the column count,
 * a backup progress line and message, then either a flat grid or grouped sections with headers.
 * State comes from MediaViewModel and the shared YouTubeBackupManager flows. Selection lives in
 * the view model, and selection mode swaps the top bar and shows a bottom bar of batch actions.
 * Those actions fetch the selected items from the view model when clicked and pass them to
 * view-model or album calls. The album dialog and backup sheet are shown through local flags.
 */
package com.galdetia.app.ui.screens

import android.content.IntentSender
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galdetia.app.R
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.data.model.TimelineViewMode
import com.galdetia.app.data.youtube.YouTubeBackupManager
import com.galdetia.app.ui.components.YouTubeBackupSheet
import com.galdetia.app.ui.viewmodel.AlbumViewModel
import com.galdetia.app.ui.viewmodel.MediaViewModel
import kotlinx.coroutines.launch

/**
 * Photos tab: the timeline grid with its view modes, selection mode and the batch actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    mediaViewModel: MediaViewModel,
    albumViewModel: AlbumViewModel,
    onViewPhoto: (List<MediaItem>, Int) -> Unit,
    onNavigateToSearch: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToSlideshow: (List<MediaItem>) -> Unit,
    onNavigateToInsights: () -> Unit,
    onLaunchIntentSender: (IntentSender) -> Unit,
    onNavigateToYouTube: () -> Unit
) {
    // Read during composition for the backup coroutine, which runs outside it and gets the context
    // as a parameter.
    val context = LocalContext.current
    // Backups launched from this screen are cancelled if it leaves composition.
    val scope = rememberCoroutineScope()
    // Only used in grouped view modes; ALL_PHOTOS draws sortedMedia directly.
    val groups by mediaViewModel.timelineGroups.collectAsState()
    val mode by mediaViewModel.timelineMode.collectAsState()
    val columns by mediaViewModel.gridColumns.collectAsState()
    // Chooses between a spinner and the empty notice when sortedMedia is empty.
    val isLoading by mediaViewModel.isLoading.collectAsState()
    // Kept as State objects: the grid extensions read them at click and draw time.
    val sortedMedia = mediaViewModel.sortedMedia.collectAsState()
    val isSelectionMode = mediaViewModel.isSelectionMode.collectAsState()
    val selectedIds = mediaViewModel.selectedMediaIds.collectAsState()
    val favoriteIds = mediaViewModel.favoriteIds.collectAsState()
    // Read from the same shared manager as the viewer, so a backup started anywhere marks its
    // videos in this grid too.
    val backedUpIds = YouTubeBackupManager.backedUpVideoIds.collectAsState()
    val showVideoDuration = mediaViewModel.showVideoDuration.collectAsState()
    val isBackingUp by YouTubeBackupManager.isBackingUp.collectAsState()
    val backupProgress by YouTubeBackupManager.backupProgress.collectAsState()
    val lastBackupMessage by YouTubeBackupManager.lastBackupMessage.collectAsState()
    var showBackupSheet by remember { mutableStateOf(false) }
    var showAlbumDialog by remember { mutableStateOf(false) }

    // Runs an action on the selected items; an empty selection does nothing.
    fun withSelection(action: (List<MediaItem>) -> Unit) {
        // Fetched when the button is pressed rather than captured, so the list matches the
        // selection at that moment.
        val items = mediaViewModel.getSelectedItems()
        if (items.isNotEmpty()) action(items)
    }

    Scaffold(
        contentWindowInsets = WindowInsets(0),
        topBar = {
            if (isSelectionMode.value) {
                // In selection mode the title counts the selected ids, and the navigation icon
                // clears the selection instead of going back.
                TopAppBar(
                    title = { Text("${selectedIds.value.size} selected") },
                    navigationIcon = {
                        BarAction(Icons.Filled.Close, "Clear selection") { mediaViewModel.clearSelection() }
                    },
                    actions = {
                        BarAction(Icons.Filled.SelectAll, "Select all") { mediaViewModel.selectAll() }
                    }
                )
            } else {
                TopAppBar(
                    title = { Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold, maxLines = 1) },
                    actions = {
                        BarAction(Icons.Filled.Search, "Search", onNavigateToSearch)
                        BarAction(Icons.Filled.Slideshow, "Slideshow") {
                            // An empty library starts no slideshow; otherwise the whole sorted
                            // list is passed, whatever view mode is active.
                            if (sortedMedia.value.isNotEmpty()) onNavigateToSlideshow(sortedMedia.value)
                        }
                        BarAction(Icons.Filled.Insights, "Storage insights", onNavigateToInsights)
                        BarAction(Icons.Filled.SmartDisplay, "YouTube", onNavigateToYouTube)
                        BarAction(Icons.Filled.Backup, "YouTube backup") { showBackupSheet = true }
                        BarAction(Icons.Filled.Settings, "Settings", onNavigateToSettings)
                    }
                )
            }
        },
        // The batch actions sit at the bottom, where the navigation bar is hidden during selection.
        bottomBar = {
            if (isSelectionMode.value) {
                BottomAppBar(actions = {
                    BarAction(Icons.Filled.Favorite, "Favorite") {
                        // The list from withSelection is ignored because the toggle acts on the
                        // selection the view model holds; the wrapper only keeps an empty
                        // selection from doing anything.
                        withSelection { mediaViewModel.toggleFavoriteSelected() }
                    }
                    BarAction(Icons.Filled.LibraryAdd, "Add to album") {
                        // The selection only has to be non-empty for the dialog to open; the items
                        // are read again when an album is chosen.
                        withSelection { showAlbumDialog = true }
                    }
                    BarAction(Icons.Filled.CloudUpload, "Back up videos") {
                        // Only videos are backed up; a selection without videos is refused.
                        val videos = mediaViewModel.getSelectedItems().filter { it.isVideo }
                        // A running backup also blocks a new one. For example, selecting 3 photos
                        // and 2 videos backs up only the 2 videos.
                        if (videos.isNotEmpty() && !isBackingUp) {
                            // BackupSelectedVideosOne is built with the filtered videos and
                            // invoked at once inside the coroutine.
                            scope.launch { BackupSelectedVideosOne(context, videos, mediaViewModel)() }
                        }
                    }
                    BarAction(Icons.Filled.Delete, "Move to trash") {
                        // Moving to trash needs only the items, while permanent deletion below
                        // also passes onLaunchIntentSender to the view model.
                        withSelection { mediaViewModel.moveToTrash(it) }
                    }
                    BarAction(Icons.Filled.DeleteForever, "Delete from device") {
                        withSelection { mediaViewModel.permanentlyDelete(it, onLaunchIntentSender) }
                    }
                })
            }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One chip per TimelineViewMode in declaration order; a chip is selected when it
                // equals the collected mode.
                TimelineViewMode.values().forEach { viewMode ->
                    FilterChip(
                        selected = mode == viewMode,
                        onClick = { mediaViewModel.setTimelineMode(viewMode) },
                        label = { Text(viewMode.label) }
                    )
                }
                BarAction(Icons.Filled.Remove, "Fewer columns") {
                    // The column count stays between 2 and 6. At 2, Fewer columns asks for 1,
                    // which coerceAtLeast turns back into 2.
                    mediaViewModel.setGridColumns((columns - 1).coerceAtLeast(2))
                }
                BarAction(Icons.Filled.Add, "More columns") {
                    // At 6, More columns gives 7, which is coerced back to 6.
                    mediaViewModel.setGridColumns((columns + 1).coerceAtMost(6))
                }
            }
            // The bar appears only while the manager reports a backup running and shows its
            // progress fraction.
            if (isBackingUp) {
                LinearProgressIndicator(
                    progress = { backupProgress },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                )
            }
            // Unlike the viewer, the library shows the last message whenever the manager holds
            // one, whatever screen started the backup.
            lastBackupMessage?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (sortedMedia.value.isEmpty()) {
                    // The spinner shows only while loading with nothing to display; after loading,
                    // an empty list shows the notice.
                    if (isLoading) CircularProgressIndicator()
                    else Text("No photos or videos", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // ALL_PHOTOS draws one flat grid without headers; the other modes draw a
                        // full-width header for each group, followed by its items.
                        if (mode == TimelineViewMode.ALL_PHOTOS) {
                            // Cell indexes are places in the sorted list, as the viewer expects.
                            libraryPhotoGridItemsIndexed(
                                sortedMedia.value, isSelectionMode, mediaViewModel, onViewPhoto,
                                sortedMedia, selectedIds, favoriteIds, backedUpIds, showVideoDuration
                            )
                        } else {
                            // Header keys are prefixed strings, so they can't clash with the Long
                            // ids used as item keys.
                            groups.forEach { group ->
                                item(key = "header_${group.key}", span = { GridItemSpan(maxLineSpan) }) {
                                    Column(Modifier.padding(start = 8.dp, top = 16.dp, bottom = 6.dp)) {
                                        Text(group.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                        // The subtitle line is drawn only when the group has one.
                                        group.subtitle?.let {
                                            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        }
                                    }
                                }
                                // Items within a group use the variant that finds the clicked
                                // item's position in sortedMedia at click time instead of using
                                // the cell index.
                                libraryPhotoGridItems(
                                    group.items, isSelectionMode, mediaViewModel, onViewPhoto,
                                    sortedMedia, selectedIds, favoriteIds, backedUpIds, showVideoDuration
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (showBackupSheet) {
        // The sheet receives the view model and closes through its callback.
        YouTubeBackupSheet(mediaViewModel) { showBackupSheet = false }
    }
    if (showAlbumDialog) {
        // Tapping an existing album passes its id; Create passes null with the trimmed new name.
        AddToAlbumDialog(albumViewModel, onDismiss = { showAlbumDialog = false }) { albumId, name ->
            val items = mediaViewModel.getSelectedItems()
            // A null id means a new album named name is created first.
            if (albumId != null) albumViewModel.addMediaToAlbum(albumId, items)
            else albumViewModel.createAlbum(name) { id -> albumViewModel.addMediaToAlbum(id, items) }
            // The items are read before the selection is cleared, and the create callback captures
            // that list, so clearing here doesn't empty what is added later.
            mediaViewModel.clearSelection()
            showAlbumDialog = false
        }
    }
}

/**
 * An icon button with a content description, used for every bar and chip-row action on this
 * screen.
 */
@Composable
private fun BarAction(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription = description) }
}

// Lists the user albums to choose from, or takes the name of a new one.
@Composable
private fun AddToAlbumDialog(
    albumViewModel: AlbumViewModel,
    onDismiss: () -> Unit,
    onChosen: (Long?, String) -> Unit
) {
    // Collects the user albums itself, so the list stays current while the dialog is open.
    val albums by albumViewModel.userAlbums.collectAsState()
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add to album") },
        text = {
            Column {
                // Tapping a row confirms at once with that album, without using the Create button.
                albums.forEach { album ->
                    Text(
                        album.name,
                        modifier = Modifier.fillMaxWidth().clickable { onChosen(album.id, album.name) }
                            .padding(vertical = 12.dp),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                // This text only feeds Create, which stays disabled while the name is blank.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("New album") },
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onChosen(null, name.trim()) }, enabled = name.isNotBlank()) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
