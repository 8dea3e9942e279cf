package com.galdetia.app.ui.components

import android.content.Context
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.data.youtube.YouTubeBackupManager

/**
 * The whole pending list goes to YouTubeBackupManager in one call.
 */
suspend fun backupPendingVideos(context: Context, pendingVideos: List<MediaItem>) {
    YouTubeBackupManager.backupMultipleVideos(
        context,
        pendingVideos
    )
}
