/*
 * Shows the items of one album in a grid, picking them by album type from the sorted library, the
 * trash list or a user album's stored contents. The three sources are collected as State, and a
 * derived state selects and filters one of them so the grid updates when that source emits.
 * Selection belongs only to this screen and is reset per album id. It drives the top bar: a count,
 * a clear button, and the remove and delete actions. Outside selection a tap opens the viewer;
 * inside it a tap toggles membership.
 */
package com.galdetia.app.ui.screens

import android.content.IntentSender
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdetia.app.data.model.Album
import com.galdetia.app.data.model.AlbumType
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.components.PhotoGridItem
import com.galdetia.app.ui.viewmodel.AlbumViewModel
import com.galdetia.app.ui.viewmodel.MediaViewModel
import kotlinx.coroutines.flow.flowOf

/**
 * The items of one smart collection or user album. A long press starts a local selection that can
 * be removed from a user album or deleted from the device.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumDetailScreen(
    album: Album,
    mediaViewModel: MediaViewModel,
    albumViewModel: AlbumViewModel,
    onBack: () -> Unit,
    onViewPhoto: (List<MediaItem>, Int) -> Unit,
    onLaunchIntentSender: (IntentSender) -> Unit
) {
    // Kept as State objects and read inside derivedStateOf below, so the derived list is
    // recomputed when either flow emits.
    val sortedMedia = mediaViewModel.sortedMedia.collectAsState()
    val trashedMedia = mediaViewModel.trashedMedia.collectAsState()
    val isUserAlbum = album.albumType == AlbumType.USER_ALBUM
    // Remembered per album id, so the repository flow is created once. Smart collections get a
    // flow holding one empty list because no branch except USER_ALBUM reads albumMedia.
    val albumMedia = remember(album.id, isUserAlbum) {
        if (isUserAlbum) albumViewModel.albumRepository.getMediaForAlbum(album.id) else flowOf(emptyList())
    }.collectAsState(emptyList())
    // Same predicates as the counts in AlbumViewModel.smartCollections, over the sorted list.
    val itemsState = remember(album) {
        derivedStateOf {
            val all = sortedMedia.value
            // Thirty days is 2,592,000,000 ms, which is larger than Int.MAX_VALUE, so the Long
            // literal 30L is needed. The cutoff is taken only when the derived value is
            // recomputed.
            val oneMonthAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
            when (album.albumType) {
                AlbumType.ALL_PHOTOS -> all
                AlbumType.VIDEOS -> all.filter { it.isVideo }
                AlbumType.FAVORITES -> all.filter { it.isFavorite }
                // Matches case-insensitively in the file name or the folder name; a null
                // bucketName counts as no match.
                AlbumType.SCREENSHOTS -> all.filter {
                    it.displayName.contains("screenshot", ignoreCase = true) ||
                    it.bucketName?.contains("screenshot", ignoreCase = true) == true
                }
                AlbumType.RECENTLY_ADDED -> all.filter { it.effectiveDateMs >= oneMonthAgo }
                // Trash and user albums skip sortedMedia and use their own lists in the order
                // those flows emit.
                AlbumType.TRASH -> trashedMedia.value
                AlbumType.USER_ALBUM -> albumMedia.value
            }
        }
    }
    val items = itemsState.value
    val gridColumns by mediaViewModel.gridColumns.collectAsState()
    val showVideoDuration by mediaViewModel.showVideoDuration.collectAsState()
    // Keyed by album.id, so opening another album starts with nothing selected.
    var selectedIds by remember(album.id) { mutableStateOf(emptySet<Long>()) }
    val selecting = selectedIds.isNotEmpty()

    // Registered after the navigation's handler, so back first clears the selection.
    BackHandler(enabled = selecting) { selectedIds = emptySet() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (selecting) "${selectedIds.size} selected" else album.name) },
                navigationIcon = {
                    if (selecting) {
                        IconButton(onClick = { selectedIds = emptySet() }) { Icon(Icons.Filled.Close, "Clear selection") }
                    } else {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    }
                },
                actions = {
                    if (selecting) {
                        // Selected ids are resolved against the items shown now, so ids no longer
                        // in the list are left out of the action.
                        val selected = items.filter { it.id in selectedIds }
                        // Removal is offered only for user albums. Items are removed one at a
                        // time, and then the selection is cleared.
                        if (isUserAlbum) {
                            IconButton(onClick = {
                                selected.forEach { albumViewModel.removeMediaFromAlbum(album.id, it.id) }
                                selectedIds = emptySet()
                            }) { Icon(Icons.Filled.RemoveCircleOutline, "Remove from album") }
                        }
                        // Offered for every album type; the selected items and
                        // onLaunchIntentSender go to the view model, and the selection is cleared
                        // at once.
                        IconButton(onClick = {
                            mediaViewModel.permanentlyDelete(selected, onLaunchIntentSender)
                            selectedIds = emptySet()
                        }) { Icon(Icons.Filled.DeleteForever, "Delete from device") }
                    }
                }
            )
        }
    ) { padding ->
        if (items.isEmpty()) {
            // Shown for any type whose list is empty, including while a source has not emitted
            // yet.
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("No photos or videos here", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(gridColumns),
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(2.dp)
            ) {
                // Keyed by id, so selection marks and scroll position stay with their items when
                // the list changes.
                items(items, key = { it.id }) { item ->
                    val isSelected = item.id in selectedIds
                    // Outside selection, a tap opens the viewer through MediaItemClickHandler,
                    // which gets itemsState rather than a snapshot of the list. During selection a
                    // tap toggles the item, and a long press only adds.
                    PhotoGridItem(
                        item = item,
                        isSelected = isSelected,
                        isSelectionMode = selecting,
                        showVideoDuration = showVideoDuration,
                        onClick = {
                            if (!selecting) MediaItemClickHandler(onViewPhoto, itemsState, item)()
                            else selectedIds = if (isSelected) selectedIds - item.id else selectedIds + item.id
                        },
                        onLongClick = { selectedIds = selectedIds + item.id },
                        isFavorite = item.isFavorite
                    )
                }
            }
        }
    }
}
