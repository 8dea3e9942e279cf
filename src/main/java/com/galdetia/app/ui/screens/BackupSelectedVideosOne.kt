/*
 * Starts a batch YouTube backup of the chosen videos, then clears the view model's selection; the
 * selection stays intact if the suspending backup call throws.
 */
package com.galdetia.app.ui.screens

import android.content.Context
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.data.youtube.YouTubeBackupManager
import com.galdetia.app.ui.viewmodel.MediaViewModel

internal class BackupSelectedVideosOne(
    private val context: Context,
    private val selectedVideos: List<MediaItem>,
    private val mediaViewModel: MediaViewModel,
) {
    suspend operator fun invoke() {
        YouTubeBackupManager.backupMultipleVideos(context, selectedVideos)
        mediaViewModel.clearSelection()
    }
}
