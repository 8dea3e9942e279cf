/*
 * Adapts a key function of index and item to the grid's key lambda, which takes only the index.
 */
package com.galdetia.app.ui.screens

import com.galdetia.app.data.model.MediaItem

fun TrashItemKeyLambda(key: (index: Int, item: MediaItem) -> Any, items: List<MediaItem>): (Int) -> Any = { index -> key(index, items[index]) }
