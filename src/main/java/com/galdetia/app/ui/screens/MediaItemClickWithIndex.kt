package com.galdetia.app.ui.screens

import androidx.compose.runtime.State
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.viewmodel.MediaViewModel

/**
 * Click handler that finds the item's position in the current sorted list at click time, not when
 * the handler is built.
 */
internal class MediaItemClickWithIndex(
    private val mediaViewModel: MediaViewModel,
    private val item: MediaItem,
    private val onNavigateToMediaViewer: (List<MediaItem>, Int) -> Unit,
    private val isSelectionModeState: State<Boolean>,
    private val sortedMediaState: State<List<MediaItem>>,
) : () -> Unit {

    override fun invoke() {
        // Both states are read on every click, so the handler stays current without being rebuilt.
        if (!isSelectionModeState.value) {
            // Falls back to the first position when the item is not in the sorted list
            val idx = sortedMediaState.value.indexOfFirst { it.id == item.id }.takeIf { it >= 0 } ?: 0
            onNavigateToMediaViewer(sortedMediaState.value, idx)
        } else {
            mediaViewModel.toggleSelection(item)
        }
    }
}

// Click handler for a grid cell whose position in the sorted list is already known.
internal class MediaItemClickAtIndex(
    private val mediaViewModel: MediaViewModel,
    private val item: MediaItem,
    private val onNavigateToMediaViewer: (List<MediaItem>, Int) -> Unit,
    private val index: Int,
    private val isSelectionModeState: State<Boolean>,
    private val sortedMediaState: State<List<MediaItem>>,
) : () -> Unit {

    override fun invoke() {
        if (isSelectionModeState.value) {
            mediaViewModel.toggleSelection(item)
        } else {
            // index must match the item's position in the current sorted list, because it is not
            // looked up again here.
            onNavigateToMediaViewer(sortedMediaState.value, index)
        }
    }
}
