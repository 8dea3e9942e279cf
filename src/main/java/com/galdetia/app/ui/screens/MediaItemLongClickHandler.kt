/*
 * A long press toggles an item's selection, and a second grid builder lays items out by position.
 * Videos span two columns and photos take one. A cell's click either toggles selection or opens
 * the viewer at that cell's own index in the sorted list.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.components.PhotoGridItem
import com.galdetia.app.ui.viewmodel.MediaViewModel

internal class MediaItemLongClickHandler(
    private val mediaViewModel: MediaViewModel,
    private val item: MediaItem,
) : () -> Unit {

    override fun invoke() {
        mediaViewModel.toggleSelection(item)
    }
}

/**
 * The index passed to the viewer is the item's position in items, so callers must supply items in
 * the same order as sortedMediaState.
 */
internal fun LazyGridScope.libraryPhotoGridItemsIndexed(
    items: List<MediaItem>,
    isSelectionModeState: State<Boolean>,
    mediaViewModel: MediaViewModel,
    onNavigateToMediaViewer: (List<MediaItem>, Int) -> Unit,
    sortedMediaState: State<List<MediaItem>>,
    selectedIdsState: State<Set<Long>>,
    favoriteIdsState: State<Set<Long>>,
    backedUpIdsState: State<Set<Long>>,
    showVideoDurationState: State<Boolean>,
) {
    // With no key, cells are tracked by position. contentType keeps videos apart from photos so
    // Compose reuses layouts within each kind.
    itemsIndexed(
        items = items,
        key = null,
        contentType = { _, media -> media.isVideo },
        span = { _, media ->
            if (media.isVideo) GridItemSpan(2) else GridItemSpan(1)
        },
        itemContent = { index, item ->
            val onClick = remember(isSelectionModeState, mediaViewModel, item, onNavigateToMediaViewer, sortedMediaState, index) {
                // Index is a remember key, so the handler is rebuilt when an item moves to another
                // position.
                MediaItemClickAtIndex(mediaViewModel, item, onNavigateToMediaViewer, index, isSelectionModeState, sortedMediaState)
            }
            val onLongClick = remember(mediaViewModel, item) { MediaItemLongClickHandler(mediaViewModel, item) }
            PhotoGridItem(
                item = item,
                isSelected = item.id in selectedIdsState.value,
                isSelectionMode = isSelectionModeState.value,
                showVideoDuration = showVideoDurationState.value,
                onClick = onClick,
                onLongClick = onLongClick,
                isFavorite = item.id in favoriteIdsState.value || item.isFavorite,
                isBackedUp = item.id in backedUpIdsState.value,
            )
        },
    )
}
