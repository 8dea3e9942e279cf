package com.galdetia.app.ui.screens

import android.content.IntentSender
import androidx.compose.runtime.Composable
import com.galdetia.app.data.model.Album
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.viewmodel.AlbumViewModel
import com.galdetia.app.ui.viewmodel.MediaViewModel
import com.galdetia.app.ui.viewmodel.SettingsViewModel

@Composable
fun CollectionsScreen(
    albumViewModel: AlbumViewModel, onNavigateToAlbum: (Album) -> Unit, onNavigateToTrash: () -> Unit,
    onNavigateToYouTube: () -> Unit, onNavigateToInsights: () -> Unit
) {
}

@Composable
fun AlbumDetailScreen(
    album: Album, mediaViewModel: MediaViewModel, albumViewModel: AlbumViewModel, onBack: () -> Unit,
    onViewPhoto: (List<MediaItem>, Int) -> Unit, onLaunchIntentSender: (IntentSender) -> Unit
) {
}

@Composable
fun TrashScreen(
    mediaViewModel: MediaViewModel, onBack: () -> Unit, onViewPhoto: (List<MediaItem>, Int) -> Unit,
    onLaunchIntentSender: (IntentSender) -> Unit
) {
}

@Composable
fun SettingsScreen(settingsViewModel: SettingsViewModel, onBack: () -> Unit) {
}
