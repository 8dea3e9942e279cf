/*
 * Opens the media viewer on the current media list, starting at the clicked item, which is found
 * by matching its id.
 */
package com.galdetia.app.ui.screens

import androidx.compose.runtime.State
import com.galdetia.app.data.model.MediaItem

class MediaItemClickHandler(
    private val onNavigateToMediaViewer: (List<MediaItem>, Int) -> Unit,
    private val allMedia: State<List<MediaItem>>,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() {
        val index = allMedia.value.indexOfFirst { it.id == item.id }
        // If the id is not in the list, the viewer starts at 0.
        onNavigateToMediaViewer(allMedia.value, if (index >= 0) index else 0)
    }
}
