/*
 * Builds the content lambda for each index of a lazy grid of trashed media. Each call reads the
 * selection state, draws a PhotoGridItem, and wires its tap and long-press to the same selection
 * and navigation logic as the separate click helpers.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.components.PhotoGridItem

fun TrashItemContent(
    items: List<MediaItem>, 
    onNavigateToViewer: (List<MediaItem>, Int) -> Unit, 
    trashedMediaState: State<List<MediaItem>>, 
    selectedIdsState: MutableState<Set<Long>>, 
    isSelectionModeState: MutableState<Boolean>, 
    showVideoDurationState: State<Boolean>
): @Composable LazyGridItemScope.(Int) -> Unit {
    // items[index] throws if the index is outside items.
    return { index ->
        val item = items[index]
        // Read during composition, so a change to the selected set recomposes this item; the
        // onClick below toggles from this captured value.
        val isSelected = selectedIdsState.value.contains(item.id)
        val isSelectionMode = isSelectionModeState.value
        val showVideoDuration = showVideoDurationState.value
        
        PhotoGridItem(
            item = item, 
            isSelected = isSelected, 
            isSelectionMode = isSelectionMode, 
            showVideoDuration = showVideoDuration, 
            onClick = {
                if (isSelectionModeState.value) {
                    selectedIdsState.value = if (isSelected) {
                        selectedIdsState.value - item.id
                    } else {
                        selectedIdsState.value + item.id
                    }
                } else {
                    // Passes the state's current list, not items, together with this grid index.
                    onNavigateToViewer(trashedMediaState.value, index)
                }
            }, 
            onLongClick = { 
                isSelectionModeState.value = true
                selectedIdsState.value = selectedIdsState.value + item.id
            }
        )
    }
}
