package com.galdetia.app.ui.screens

import android.content.IntentSender
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.components.PhotoGridItem
import com.galdetia.app.ui.viewmodel.AlbumViewModel
import com.galdetia.app.ui.viewmodel.MediaViewModel

@Composable
fun LibraryScreen(
    mediaViewModel: MediaViewModel, albumViewModel: AlbumViewModel, onViewPhoto: (List<MediaItem>, Int) -> Unit,
    onNavigateToSearch: () -> Unit, onNavigateToSettings: () -> Unit, onNavigateToSlideshow: (List<MediaItem>) -> Unit,
    onNavigateToInsights: () -> Unit, onLaunchIntentSender: (IntentSender) -> Unit, onNavigateToYouTube: () -> Unit
) {
    val media by mediaViewModel.sortedMedia.collectAsState()
    Column { media.forEachIndexed { i, item -> PhotoGridItem(item, false, false, true, { onViewPhoto(media, i) }, {}) } }
}

@Composable
fun SearchScreen(mediaViewModel: MediaViewModel, onViewPhoto: (List<MediaItem>, Int) -> Unit, onNavigateToYouTube: (String) -> Unit) {
}

@Composable
fun SlideshowScreen(mediaList: List<MediaItem>, onBack: () -> Unit) {
}

@Composable
fun StorageInsightsScreen(mediaViewModel: MediaViewModel, onBack: () -> Unit, onViewPhoto: (List<MediaItem>, Int) -> Unit) {
}
