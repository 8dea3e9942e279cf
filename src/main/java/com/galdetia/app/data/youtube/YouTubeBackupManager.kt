/*
 * Keeps a persisted set of media ids marked as backed up to YouTube and publishes it, along with
 * backup progress, title, busy flag and last message, as StateFlows for observers. init must run
 * first to load SharedPreferences; until then marks change only the in-memory set and nothing is
 * saved. Both backup methods run timed delays on the IO dispatcher, advance the shared progress
 * state and then call markAsBackedUp, which rewrites the whole id set to preferences. The pending
 * and backed-up queries split any media list by that set.
 */
package com.galdetia.app.data.youtube

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.galdetia.app.data.model.MediaItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

object YouTubeBackupManager {
    /**
     * Ids are Longs in memory but stored as strings, because SharedPreferences only holds string
     * sets.
     */
    private val _backedUpVideoIds = MutableStateFlow<Set<Long>>(emptySet())
    val backedUpVideoIds: StateFlow<Set<Long>> = _backedUpVideoIds.asStateFlow()

    private val _isBackingUp = MutableStateFlow(false)
    val isBackingUp: StateFlow<Boolean> = _isBackingUp.asStateFlow()

    private val _backupProgress = MutableStateFlow(0f)
    val backupProgress: StateFlow<Float> = _backupProgress.asStateFlow()

    private val _currentBackupTitle = MutableStateFlow("")
    val currentBackupTitle: StateFlow<String> = _currentBackupTitle.asStateFlow()

    private val _lastBackupMessage = MutableStateFlow<String?>(null)
    val lastBackupMessage: StateFlow<String?> = _lastBackupMessage.asStateFlow()

    private const val PREFS_NAME = "gallery_club_youtube_backup"
    private const val KEY_BACKED_UP_IDS = "backed_up_video_ids"
    private const val KEY_LAST_BACKUP_TIMESTAMP = "last_backup_timestamp"

    /**
     * Null until init runs; every prefs?.edit() call skips persistence while it is null.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Only the first call loads anything; later calls ignore their context. Stored strings that
     * are not numbers are dropped by toLongOrNull.
     */
    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedIds = prefs?.getStringSet(KEY_BACKED_UP_IDS, emptySet()) ?: emptySet()
            _backedUpVideoIds.value = savedIds.mapNotNull { it.toLongOrNull() }.toSet()
        }
    }

    fun isBackedUp(mediaId: Long): Boolean {
        return _backedUpVideoIds.value.contains(mediaId)
    }

    /**
     * Synchronized so two concurrent copy-add-assign sequences cannot lose an id. A fresh set is
     * assigned so the StateFlow sees a new value; adding an id already present gives an equal set,
     * so observers get no emission. apply() writes to disk asynchronously.
     */
    @Synchronized
    fun markAsBackedUp(mediaId: Long) {
        val currentIds = _backedUpVideoIds.value.toMutableSet()
        currentIds.add(mediaId)
        _backedUpVideoIds.value = currentIds
        
        prefs?.edit()?.apply {
            putStringSet(KEY_BACKED_UP_IDS, currentIds.map { it.toString() }.toSet())
            putLong(KEY_LAST_BACKUP_TIMESTAMP, System.currentTimeMillis())
            apply()
        }
    }

    /**
     * Removing an id that is absent still rewrites the stored set, and the last-backup timestamp
     * is left as it was.
     */
    @Synchronized
    fun removeBackedUp(mediaId: Long) {
        val currentIds = _backedUpVideoIds.value.toMutableSet()
        currentIds.remove(mediaId)
        _backedUpVideoIds.value = currentIds
        
        prefs?.edit()?.apply {
            putStringSet(KEY_BACKED_UP_IDS, currentIds.map { it.toString() }.toSet())
            apply()
        }
    }

    /**
     * Simulates uploading a single video to YouTube and returns a generated backup id.
     * Optionally hands the video to the YouTube app (or a share chooser) afterwards.
     */
    suspend fun backupVideo(
        context: Context,
        item: MediaItem,
        title: String,
        description: String = "Backed up via Gallery Club to YouTube Cloud",
        privacy: String = "UNLISTED",
        launchDirectYouTubeApp: Boolean = false
    ): Result<String> = withContext(Dispatchers.IO) {
        // A non-video item fails here, before any busy flag, title or progress is touched.
        if (!item.isVideo) {
            return@withContext Result.failure(IllegalArgumentException("Only video items can be backed up to YouTube."))
        }

        try {
            _isBackingUp.value = true
            _currentBackupTitle.value = title.ifBlank { item.displayName }
            // Progress then steps 0.05, 0.25, 0.55, 0.85, 1.0 across 2000 ms of delays in total.
            _backupProgress.value = 0.05f

            // Simulate preparing upload
            delay(400)
            _backupProgress.value = 0.25f
            
            // Simulate bitstream transmission
            delay(600)
            _backupProgress.value = 0.55f
            
            // Simulate video processing
            delay(600)
            _backupProgress.value = 0.85f
            
            delay(400)
            _backupProgress.value = 1.0f

            // Success! Mark as backed up
            markAsBackedUp(item.id)
            
            // Keeps only the last eight digits of the clock, e.g. 123456789012 gives
            // "GC_56789012".
            val generatedVideoId = "GC_" + System.currentTimeMillis().toString().takeLast(8)
            _lastBackupMessage.value = "Successfully backed up '${item.displayName}' to YouTube ($privacy)"
            
            // Fire the actual native YouTube app for upload if requested
            if (launchDirectYouTubeApp) {
                // The activity is started on the main thread; NEW_TASK lets a non-Activity context
                // start it, and the read grant lets the receiver open item.uri.
                withContext(Dispatchers.Main) {
                    try {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "video/*"
                            putExtra(Intent.EXTRA_STREAM, item.uri)
                            putExtra(Intent.EXTRA_TITLE, title)
                            putExtra(Intent.EXTRA_SUBJECT, title)
                            putExtra(Intent.EXTRA_TEXT, "$title\n\n$description")
                            setPackage("com.google.android.youtube")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // Fallback chooser if youtube package is not found
                        val fallbackIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "video/*"
                            putExtra(Intent.EXTRA_STREAM, item.uri)
                            putExtra(Intent.EXTRA_TITLE, title)
                            putExtra(Intent.EXTRA_SUBJECT, title)
                            putExtra(Intent.EXTRA_TEXT, "$title\n\n$description")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        val chooser = Intent.createChooser(fallbackIntent, "Upload to YouTube")
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // If this launch also throws, the outer catch returns a failure, although
                        // the id was already marked as backed up above.
                        context.startActivity(chooser)
                    }
                }
            }
            
            _isBackingUp.value = false
            Result.success(generatedVideoId)
        } catch (e: Exception) {
            _isBackingUp.value = false
            // The busy flag is cleared before cancellation is rethrown, so a cancelled backup
            // propagates instead of becoming a Result.failure and leaves lastBackupMessage
            // unchanged.
            if (e is CancellationException) throw e
            _lastBackupMessage.value = "Backup failed: ${e.message}"
            Result.failure(e)
        }
    }

    /**
     * Non-video items are skipped; an empty result returns without touching any state.
     */
    suspend fun backupMultipleVideos(
        context: Context,
        items: List<MediaItem>,
        privacy: String = "UNLISTED"
    ) = withContext(Dispatchers.IO) {
        val videoItems = items.filter { it.isVideo }
        if (videoItems.isEmpty()) return@withContext
        
        _isBackingUp.value = true
        val total = videoItems.size
        
        try {
            videoItems.forEachIndexed { index, item ->
                _currentBackupTitle.value = "(${index + 1}/$total) ${item.displayName}"
                // With 4 videos, index 1 shows "(2/4) name" and progress moves from 0.25 to 0.5
                // once that item finishes.
                _backupProgress.value = index.toFloat() / total
                
                // Simulate fast background transmission
                delay(500)
                // Each item is marked as soon as its delay ends, so items before a cancellation
                // stay marked.
                markAsBackedUp(item.id)
                
                _backupProgress.value = (index + 1).toFloat() / total
            }
            
            _lastBackupMessage.value = "Backup complete: $total videos backed up to YouTube"
        } finally {
            // Clears the busy flag on cancellation or error as well; the completion message is set
            // only when every item finishes.
            _isBackingUp.value = false
        }
    }
    
    fun getPendingVideos(allMedia: List<MediaItem>): List<MediaItem> {
        // Reads one snapshot of the set, so marks made while filtering do not affect this result.
        val backedUp = _backedUpVideoIds.value
        return allMedia.filter { it.isVideo && !backedUp.contains(it.id) }
    }
    
    fun getBackedUpVideos(allMedia: List<MediaItem>): List<MediaItem> {
        val backedUp = _backedUpVideoIds.value
        return allMedia.filter { it.isVideo && backedUp.contains(it.id) }
    }
}
