/*
 * Handles a tap on a trash grid item: in selection mode it toggles the item's id in the selected
 * set, otherwise it opens the viewer on the trashed list.
 */
package com.galdetia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.galdetia.app.data.model.MediaItem

fun TrashItemClick(
    isSelected: Boolean, 
    item: MediaItem, 
    onNavigateToViewer: (List<MediaItem>, Int) -> Unit, 
    index: Int, 
    isSelectionModeState: MutableState<Boolean>, 
    selectedIdsState: MutableState<Set<Long>>, 
    trashedMediaState: State<List<MediaItem>>
) {
    if (isSelectionModeState.value) {
        // Assigns a new set so the state change is observed.
        selectedIdsState.value = if (isSelected) {
            selectedIdsState.value - item.id
        } else {
            selectedIdsState.value + item.id
        }
    } else {
        onNavigateToViewer(trashedMediaState.value, index)
    }
}
