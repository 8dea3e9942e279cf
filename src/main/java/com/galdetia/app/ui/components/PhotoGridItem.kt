/*
 * Draws one cell of the media grid, with Coil loading the item's uri cropped to fill the square.
 * Tap and long press both go to the caller, which decides the selection; the cell keeps no state
 * of its own. Overlays are drawn in the order written, so later ones sit on top. Each is anchored
 * to its own corner so they do not overlap: selection top-left, backup top-right, favourite
 * bottom-left and duration bottom-right.
 */
package com.galdetia.app.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.theme.googleBlue

/**
 * A square grid cell: the thumbnail with the selection, duration, favourite and backed-up marks
 * drawn over its corners.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoGridItem(
    item: MediaItem,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    showVideoDuration: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    isFavorite: Boolean = false,
    isBackedUp: Boolean = false
) {
    // The surfaceVariant background shows while the image loads or if it fails; because padding
    // comes before background and the click handler, a 1 dp gap that does not react to taps
    // separates neighbouring cells.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .padding(1.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    ) {
        // The uri may point to a video; the app's image loader adds VideoFrameDecoder, so a video
        // shows one of its frames.
        AsyncImage(
            model = item.uri,
            contentDescription = item.displayName,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // Outside selection mode no mark is drawn, even for a selected item; only the selected
        // state gets a content description.
        if (isSelectionMode) {
            // A filled check when selected, an empty circle otherwise.
            Icon(
                imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                contentDescription = if (isSelected) "Selected" else null,
                tint = if (isSelected) googleBlue else Color.White,
                modifier = Modifier.align(Alignment.TopStart).padding(6.dp).size(22.dp)
            )
        }
        if (isBackedUp) {
            Icon(
                Icons.Filled.CloudDone, "Backed up", tint = Color.White,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(16.dp)
            )
        }
        if (isFavorite) {
            Icon(
                Icons.Filled.Favorite, "Favorite", tint = Color.White,
                modifier = Modifier.align(Alignment.BottomStart).padding(6.dp).size(16.dp)
            )
        }
        // Both conditions must hold: photos never show a duration, and for videos the setting can
        // hide it.
        if (item.isVideo && showVideoDuration) {
            // The modifier order is padding, background, padding: the outer 4 dp keeps the badge
            // off the edge, and the inner padding spaces the text inside the dark rounded badge.
            Text(
                text = item.formattedDuration,
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp)
            )
        }
    }
}
