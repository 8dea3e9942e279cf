package com.galdetia.app.ui.components

import android.content.Context
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.data.youtube.YouTubeBackupManager

// Backs up the video shown in the viewer to YouTube
suspend fun backupVideoFromViewer(
    context: Context,
    item: MediaItem,
    title: String,
    description: String,
    privacy: String,
    launchApp: Boolean
) {
    // Delegate to YouTubeBackupManager
    YouTubeBackupManager.backupVideo(
        context,
        item,
        title,
        description,
        privacy,
        launchApp
    )
}
