/*
 * Long-press entry: turns selection mode on and adds the item's id; an id that is already selected
 * stays in the set once.
 */
package com.galdetia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.galdetia.app.data.model.MediaItem

fun TrashItemLongClick(
    item: MediaItem, 
    isSelectionModeState: MutableState<Boolean>, 
    selectedIdsState: MutableState<Set<Long>>
) {
    isSelectionModeState.value = true
    selectedIdsState.value = selectedIdsState.value + item.id
}
