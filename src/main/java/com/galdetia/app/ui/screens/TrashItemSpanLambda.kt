/*
 * Adapts a span function of index and item to the grid's span lambda, which takes only the index,
 * passing the span scope through as the receiver.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.galdetia.app.data.model.MediaItem

fun TrashItemSpanLambda(span: LazyGridItemSpanScope.(Int, MediaItem) -> GridItemSpan, items: List<MediaItem>): LazyGridItemSpanScope.(Int) -> GridItemSpan =
    { index -> span(this, index, items[index]) }
