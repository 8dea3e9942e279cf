/*
 * Adds one lazy-grid cell per media item, keyed by item id, so ids must be unique. Each cell gets
 * remembered click and long-click handlers, and its selected, favourite and backed-up flags are
 * read from the id sets when it composes.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.components.PhotoGridItem
import com.galdetia.app.ui.viewmodel.MediaViewModel

/**
 * The handlers hold the State objects rather than their values, so a click sees the current
 * selection mode and sorted list.
 */
internal fun LazyGridScope.libraryPhotoGridItems(
    items: List<MediaItem>,
    isSelectionMode: State<Boolean>,
    mediaViewModel: MediaViewModel,
    onNavigateToMediaViewer: (List<MediaItem>, Int) -> Unit,
    sortedMedia: State<List<MediaItem>>,
    selectedIds: State<Set<Long>>,
    favoriteIds: State<Set<Long>>,
    backedUpIds: State<Set<Long>>,
    showVideoDuration: State<Boolean>,
) {
    items(
        items = items,
        key = { it.id },
        itemContent = { item ->
            val onClick = remember(isSelectionMode, mediaViewModel, item, onNavigateToMediaViewer, sortedMedia) {
                // The item's index is looked up in sortedMedia at click time, and falls back to 0
                // if the item is absent.
                MediaItemClickWithIndex(mediaViewModel, item, onNavigateToMediaViewer, isSelectionMode, sortedMedia)
            }
            val onLongClick = remember(mediaViewModel, item) { MediaItemLongClickHandler(mediaViewModel, item) }
            PhotoGridItem(
                item = item,
                isSelected = item.id in selectedIds.value,
                isSelectionMode = isSelectionMode.value,
                showVideoDuration = showVideoDuration.value,
                onClick = onClick,
                onLongClick = onLongClick,
                isFavorite = item.id in favoriteIds.value || item.isFavorite,
                isBackedUp = item.id in backedUpIds.value,
            )
        },
    )
}
