/*
 * Builds the search tab from MediaViewModel flows. Typing, clearing and chip taps go back to the
 * view model through setSearchQuery and setSearchFilter, and the screen redraws from whatever
 * searchResults, gridColumns and the display settings emit next. Grid cells pass taps to a
 * per-item handler that is given the results State, so it sees the list as it is at tap time. The
 * YouTube badge passes the current query text to onNavigateToYouTube. The screen keeps no state of
 * its own, and every value shown comes from a collected flow.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.components.PhotoGridItem
import com.galdetia.app.ui.theme.googleRed
import com.galdetia.app.ui.viewmodel.MediaViewModel
import com.galdetia.app.ui.viewmodel.SearchFilter

/**
 * Search tab: a query over names, dates and folders, narrowed by a filter chip.
 */
@Composable
fun SearchScreen(
    mediaViewModel: MediaViewModel,
    onViewPhoto: (List<MediaItem>, Int) -> Unit,
    onNavigateToYouTube: (String) -> Unit
) {
    // Query and filter are read back from the view model rather than held here, so the field and
    // the chips show what the view model last accepted.
    val query by mediaViewModel.searchQuery.collectAsState()
    val filter by mediaViewModel.searchFilter.collectAsState()
    // Kept as a State: the click handler reads the current results when tapped.
    val results = mediaViewModel.searchResults.collectAsState()
    val columns by mediaViewModel.gridColumns.collectAsState()
    val showVideoDuration by mediaViewModel.showVideoDuration.collectAsState()
    val favoriteIds by mediaViewModel.favoriteIds.collectAsState()

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        OutlinedTextField(
            value = query,
            onValueChange = { mediaViewModel.setSearchQuery(it) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            placeholder = ComposableSingletonsSearchScreenKt.searchPlaceholder,
            leadingIcon = ComposableSingletonsSearchScreenKt.searchLeadingIcon,
            trailingIcon = if (query.isNotEmpty()) {
                {
                    // The clear button exists only while the query has text. Tapping it sets the
                    // query to an empty string through the same setter that typing uses.
                    IconButton(onClick = { mediaViewModel.setSearchQuery("") }) {
                        ComposableSingletonsSearchScreenKt.clearSearchIcon()
                    }
                }
            } else null,
            singleLine = true,
            shape = RoundedCornerShape(24.dp)
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // One chip per SearchFilter value, in declaration order. The chip matching the current
            // filter is selected, and the row scrolls sideways when the chips don't fit.
            SearchFilter.values().forEach { f ->
                FilterChip(
                    selected = filter == f,
                    onClick = { mediaViewModel.setSearchFilter(f) },
                    label = { Text(f.label) }
                )
            }
        }
        // Hands the current query over to the YouTube tab.
        Surface(
            onClick = { onNavigateToYouTube(query) },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            shape = RoundedCornerShape(16.dp),
            color = googleRed.copy(alpha = 0.1f),
            content = ComposableSingletonsSearchScreenKt.youtubeStreamBadge
        )
        // Any empty result list shows the message in place of the grid, whether or not a query has
        // been typed.
        if (results.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No results", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // The column count comes from the gridColumns setting, and Settings offers 2 to 5.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Keys are the item ids, so ids must be unique within the results, because Compose
                // rejects duplicate keys in a lazy grid. The click handler is remembered per item
                // and callback, so recomposition reuses it until either of them changes.
                items(results.value, key = { it.id }) { item ->
                    val onClick = remember(item, onViewPhoto) { MediaItemClickHandler(onViewPhoto, results, item) }
                    // Selection is off on this screen and a long press does nothing. The favourite
                    // mark shows when either the favourites set or the item's own flag marks the
                    // item.
                    PhotoGridItem(
                        item = item,
                        isSelected = false,
                        isSelectionMode = false,
                        showVideoDuration = showVideoDuration,
                        onClick = onClick,
                        onLongClick = {},
                        isFavorite = item.id in favoriteIds || item.isFavorite
                    )
                }
            }
        }
    }
}
