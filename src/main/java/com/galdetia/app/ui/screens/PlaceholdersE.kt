package com.galdetia.app.ui.screens

import androidx.compose.runtime.Composable
import com.galdetia.app.data.youtube.YouTubeVideoItem
import com.galdetia.app.ui.viewmodel.YouTubeViewModel

@Composable
fun YouTubeStreamScreen(youTubeViewModel: YouTubeViewModel, onBack: () -> Unit, onViewVideo: (YouTubeVideoItem) -> Unit) {
}

@Composable
fun YouTubePlayerScreen(
    video: YouTubeVideoItem, youTubeViewModel: YouTubeViewModel, onBack: () -> Unit, onSwipeToNext: (YouTubeVideoItem) -> Unit
) {
}
