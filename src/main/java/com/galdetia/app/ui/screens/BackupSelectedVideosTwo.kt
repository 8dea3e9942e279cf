/*
 * Same order as the first variant: a batch YouTube backup of the chosen videos, then the view
 * model's selection is cleared only after that call returns.
 */
package com.galdetia.app.ui.screens

import android.content.Context
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.data.youtube.YouTubeBackupManager
import com.galdetia.app.ui.viewmodel.MediaViewModel

internal class BackupSelectedVideosTwo(
    private val context: Context,
    private val selectedVideos: List<MediaItem>,
    private val mediaViewModel: MediaViewModel,
) {
    suspend operator fun invoke() {
        YouTubeBackupManager.backupMultipleVideos(context, selectedVideos)
        mediaViewModel.clearSelection()
    }
}
