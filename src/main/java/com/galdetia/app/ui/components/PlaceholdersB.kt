package com.galdetia.app.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.viewmodel.MediaViewModel

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoGridItem(
    item: MediaItem, isSelected: Boolean, isSelectionMode: Boolean, showVideoDuration: Boolean,
    onClick: () -> Unit, onLongClick: () -> Unit, isFavorite: Boolean = false, isBackedUp: Boolean = false
) {
    Box(Modifier.size(60.dp).semantics { contentDescription = item.displayName }.combinedClickable(onLongClick = onLongClick, onClick = onClick))
}

@Composable
fun PhotoViewer(
    mediaList: List<MediaItem>, initialIndex: Int, onBack: () -> Unit, onFavorite: (MediaItem) -> Unit,
    onDelete: (MediaItem) -> Unit, onShare: (MediaItem) -> Unit, isTrashMode: Boolean, favoriteIds: Set<Long>,
    onRestore: (MediaItem) -> Unit, onDeleteForever: (MediaItem) -> Unit
) {
    Text(mediaList[initialIndex].displayName)
}

@Composable
fun YouTubeBackupSheet(mediaViewModel: MediaViewModel, onDismiss: () -> Unit) {
}
