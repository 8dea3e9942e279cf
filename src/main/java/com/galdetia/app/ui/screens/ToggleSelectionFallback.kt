package com.galdetia.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.components.PhotoGridItem
import com.galdetia.app.ui.viewmodel.MediaViewModel

/**
 * Long-click handler that toggles the item's selection whatever the current selection mode.
 */
internal class ToggleSelectionFallback(
    private val mediaViewModel: MediaViewModel,
    private val item: MediaItem,
) : () -> Unit {

    override fun invoke() {
        mediaViewModel.toggleSelection(item)
    }
}

internal fun LazyGridScope.libraryToggleSelectionFallback(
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
    // With key = null, cells are tracked by position; videos span two grid columns and photos one.
    itemsIndexed(
        items = items,
        key = null,
        contentType = { _, media -> media.isVideo },
        span = { _, media ->
            if (media.isVideo) GridItemSpan(2) else GridItemSpan(1)
        },
        itemContent = { index, item -> val selectedIds = selectedIdsState.value
            val isSelected = item.id in selectedIds
            val favoriteIds = favoriteIdsState.value
            val isFavorite = item.id in favoriteIds || item.isFavorite
            val backedUpIds = backedUpIdsState.value
            val isBackedUp = item.id in backedUpIds
            val isSelectionMode = isSelectionModeState.value
            val showDuration = showVideoDurationState.value
            val onClick = remember(isSelectionModeState, mediaViewModel, item, onNavigateToMediaViewer, sortedMediaState, index) {
                // The captured index is one of the remember keys, so a cell that moves gets a
                // handler with its new position.
                MediaItemClickAtIndex(mediaViewModel, item, onNavigateToMediaViewer, index, isSelectionModeState, sortedMediaState)
            }
            val onLongClick = remember(mediaViewModel, item) { ToggleSelectionFallback(mediaViewModel, item) }
            PhotoGridItem(
                item = item,
                isSelected = isSelected,
                isSelectionMode = isSelectionMode,
                showVideoDuration = showDuration,
                onClick = onClick,
                onLongClick = onLongClick,
                isFavorite = isFavorite,
                isBackedUp = isBackedUp,
            )
        },
    )
}
