/*
 * Keeps an in-memory list of the device's images and videos read from MediaStore and joins it with
 * the favorite and trash ID lists from two DAOs into flows the UI can observe. Construction
 * registers a content observer and runs the first refresh. Observer changes are debounced for 400
 * ms before a refresh, and each refresh replaces the list on the given scope. Favorites and trash
 * exist only as local rows keyed by media ID, so the scanned list is filtered or flagged in
 * combine but never changed by them. Permanent deletion takes two calls: preparePermanentDeletion
 * stores the items and returns a system confirmation sender, then onPermanentDeletionConfirmed
 * clears their local rows; deleteMediaDirectly instead deletes through the resolver in one call.
 */
package com.galdetia.app.data.repository

import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.IntentSender
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import coil.Coil
import com.galdetia.app.data.local.FavoriteDao
import com.galdetia.app.data.local.FavoriteEntity
import com.galdetia.app.data.local.TrashDao
import com.galdetia.app.data.local.TrashEntity
import com.galdetia.app.data.model.MediaItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * The scope owns every refresh and debounce job launched here, and context supplies both the
 * content resolver and the cache directory.
 */
class MediaRepository(
    private val context: Context,
    private val favoriteDao: FavoriteDao,
    private val trashDao: TrashDao,
    private val scope: CoroutineScope
) {
    // ================= MEDIA SCANNING STATE =================
    private val _rawMediaItems = MutableStateFlow<List<MediaItem>>(emptyList())
    /**
     * Holds the unfiltered scan, images and videos together, newest first; it is empty until the
     * first refresh finishes, and trashed items still appear in it.
     */
    val rawMediaItems: StateFlow<List<MediaItem>> = _rawMediaItems.asStateFlow()

    /**
     * Set true at the start of each refresh coroutine and false only after its list is published.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Pending items to delete after MediaStore.createDeleteRequest user approval
    private var pendingDeletionItems: List<MediaItem> = emptyList()

    // ================= COMBINED DATA FLOWS =================

    // Favorite IDs set mapped into Flow
    val favoriteIdsFlow: Flow<Set<Long>> = favoriteDao.getFavoriteIds().map { it.toSet() }

    // Combined list of all visible, non-trashed media with favorites applied.
    // Trashed items are hidden from the grid but their DAO rows persist.
    val allMediaFlow: Flow<List<MediaItem>> = combine(
        _rawMediaItems,
        favoriteDao.getFavoriteIds(),
        trashDao.getTrashedMediaIds()
    ) { scannedItems, favoriteIds, trashedIds ->
        val favoriteSet = favoriteIds.toSet()
        // Sets give a constant-time lookup per scanned item; for example, with 2,000 items and 30
        // trashed IDs, no list is searched 2,000 times.
        val trashedSet = trashedIds.toSet()
        // Filtering before mapping means trashed items are never copied, and every remaining item
        // gets isFavorite recomputed. Example: scanned IDs 1,2,3, trashed {2}, favorites {3} gives
        // [1 not favorite, 3 favorite].
        scannedItems
            .filter { !trashedSet.contains(it.id) }
            .map { item -> item.copy(isFavorite = favoriteSet.contains(item.id)) }
    }

    // Combined list of all trashed media items
    val trashedMediaFlow: Flow<List<MediaItem>> = combine(
        _rawMediaItems,
        trashDao.getTrashedMediaIds()
    ) { scannedItems, trashedIds ->
        val trashedSet = trashedIds.toSet()
        // Keeps scan order. A trash row whose ID is not in the current scan yields no item here,
        // though the row stays in the DAO.
        scannedItems.filter { trashedSet.contains(it.id) }
    }

    // ================= OBSERVER & SCANNING =================

    private var contentObserver: ContentObserver? = null

    // The refresh still running, if any. Declared above init, which starts the first one.
    private var refreshJob: Job? = null

    /**
     * Registering before the first query means a change made while that query runs still schedules
     * a later refresh.
     */
    init {
        registerContentObserver()
        refresh()
    }

    /**
     * Callbacks arrive on the main looper; the observer only schedules work, and the query itself
     * runs on IO inside refresh.
     */
    private fun registerContentObserver() {
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            // Both collection URIs share this one observer, so a change in either triggers a full
            // rescan of both.
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
                // Debounce rapid content changes
                debounceJob?.cancel()
                // Each new change cancels the pending delay, so a burst collapses into one refresh
                // 400 ms after the last change. Example: changes at 0, 100 and 300 ms give one
                // refresh at about 700 ms.
                debounceJob = scope.launch {
                    delay(400)
                    refresh()
                }
            }
        }
        contentObserver = observer
        try {
            // The descendants flag is true so changes to single item URIs under each collection
            // also reach onChange.
            context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
            context.contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer)
        } catch (e: Exception) {
            // Ignore observer registration failure
        }
    }

    /**
     * Holds the delayed refresh scheduled by the observer; each change notification replaces it.
     */
    private var debounceJob: Job? = null

    fun refresh() {
        // Each call cancels the refresh still running, so the list is always the latest query's,
        // and isLoading turns false when that one finishes.
        refreshJob?.cancel()
        // Only the query moves to Dispatchers.IO, and the state flows are set on the scope's
        // dispatcher. withContext checks for cancellation when it returns, so a refresh cancelled
        // by a newer call does not publish its list.
        refreshJob = scope.launch {
            _isLoading.value = true
            val list = withContext(Dispatchers.IO) {
                queryDeviceMedia()
            }
            // One assignment replaces the whole list, and both combined flows re-emit from it.
            _rawMediaItems.value = list
            _isLoading.value = false
        }
    }

    /**
     * This is a blocking call, so it must run off the main thread, as refresh does. If one query
     * throws, the other's items are still returned; if both throw, the result is an empty list.
     */
    private fun queryDeviceMedia(): List<MediaItem> {
        val list = mutableListOf<MediaItem>()

        // The image query uses this column set; the video one repeats it and adds DURATION.
        val mediaProjection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
        )

        // 1. Query Images
        try {
            // Only the cursor order depends on this; the final sortedByDescending decides the
            // returned order.
            val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

            // A null cursor skips the block, and use closes the cursor even if reading throws.
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                mediaProjection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
                val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
                // DATE_TAKEN and both bucket columns use getColumnIndex, which returns -1 when a
                // column is missing, and they are read only when found. The OrThrow lookups throw
                // instead, and the catch below then leaves the images section empty.
                val dateTakenColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
                val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)
                val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)
                val bucketIdColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
                val bucketNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    // A null name becomes IMG_ plus the ID, for example IMG_42; a null MIME type
                    // becomes image/jpeg.
                    val name = cursor.getString(nameColumn) ?: "IMG_$id"
                    val added = cursor.getLong(dateAddedColumn)
                    val modified = cursor.getLong(dateModifiedColumn)
                    val taken = if (dateTakenColumn != -1) cursor.getLong(dateTakenColumn) else 0L
                    val mime = cursor.getString(mimeTypeColumn) ?: "image/jpeg"
                    val size = cursor.getLong(sizeColumn)
                    val width = cursor.getInt(widthColumn)
                    val height = cursor.getInt(heightColumn)
                    val bucketId = if (bucketIdColumn != -1) cursor.getString(bucketIdColumn) else null
                    val bucketName = if (bucketNameColumn != -1) cursor.getString(bucketNameColumn) else null

                    // dateModified falls back to DATE_ADDED when the modified value is not
                    // positive. Example: modified 0 and added 1700000000 give 1700000000. Both are
                    // MediaStore seconds, while DATE_TAKEN is milliseconds.
                    list.add(
                        MediaItem(
                            id = id,
                            uri = contentUri,
                            displayName = name,
                            dateTaken = taken,
                            dateModified = if (modified > 0) modified else added,
                            mimeType = mime,
                            size = size,
                            width = width,
                            height = height,
                            durationMs = 0L,
                            isVideo = false,
                            bucketId = bucketId,
                            bucketName = bucketName
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // ignore query error
        }

        // 2. Query Videos
        try {
            // Same columns as the image projection plus DURATION, which MediaStore gives in
            // milliseconds.
            val videoProjection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION
            )
            val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"

            context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
                val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
                val dateTakenColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
                val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)
                val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)
                val bucketIdColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
                val bucketNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                // A missing DURATION column leaves durationMs at 0.
                val durationColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    // Video URIs are built from the video collection, but the numeric id is the
                    // key stored in the same favorite and trash tables as images.
                    val contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                    // A null name becomes VID_ plus the ID, and a null MIME type becomes
                    // video/mp4.
                    val name = cursor.getString(nameColumn) ?: "VID_$id"
                    val added = cursor.getLong(dateAddedColumn)
                    val modified = cursor.getLong(dateModifiedColumn)
                    val taken = if (dateTakenColumn != -1) cursor.getLong(dateTakenColumn) else 0L
                    val mime = cursor.getString(mimeTypeColumn) ?: "video/mp4"
                    val size = cursor.getLong(sizeColumn)
                    val width = cursor.getInt(widthColumn)
                    val height = cursor.getInt(heightColumn)
                    val bucketId = if (bucketIdColumn != -1) cursor.getString(bucketIdColumn) else null
                    val bucketName = if (bucketNameColumn != -1) cursor.getString(bucketNameColumn) else null
                    val duration = if (durationColumn != -1) cursor.getLong(durationColumn) else 0L

                    list.add(
                        MediaItem(
                            id = id,
                            uri = contentUri,
                            displayName = name,
                            dateTaken = taken,
                            dateModified = if (modified > 0) modified else added,
                            mimeType = mime,
                            size = size,
                            width = width,
                            height = height,
                            durationMs = duration,
                            isVideo = true,
                            bucketId = bucketId,
                            bucketName = bucketName
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // ignore query error
        }

        // Sort descending by effective date
        return list.sortedByDescending { it.effectiveDateMs }
    }

    // ================= FAVORITE LOGIC =================

    suspend fun toggleFavorite(mediaItem: MediaItem): Unit = withContext(Dispatchers.IO) {
        // The branch follows isFavorite on the item passed in. allMediaFlow sets it from the
        // favorites table, while an item taken from rawMediaItems or trashedMediaFlow carries
        // whatever the scan set.
        if (mediaItem.isFavorite) {
            favoriteDao.deleteFavorite(mediaItem.id)
        } else {
            // The row stores the URI as a string next to the ID.
            favoriteDao.insertFavorite(FavoriteEntity(mediaItem.id, mediaItem.uri.toString()))
        }
    }

    /**
     * Makes one DAO call per item with no enclosing transaction, so if a call throws, the items
     * before it stay changed.
     */
    suspend fun setFavorites(mediaItems: List<MediaItem>, favorite: Boolean): Unit = withContext(Dispatchers.IO) {
        mediaItems.forEach { item ->
            if (favorite) {
                favoriteDao.insertFavorite(FavoriteEntity(item.id, item.uri.toString()))
            } else {
                favoriteDao.deleteFavorite(item.id)
            }
        }
    }

    // ================= TRASH & CRUD DELETE LOGIC =================

    suspend fun moveToTrash(items: List<MediaItem>): Unit = withContext(Dispatchers.IO) {
        // Each entity reads the clock separately, so items in one batch can get slightly different
        // dateTrashed values.
        val trashEntities = items.map {
            TrashEntity(
                mediaId = it.id,
                uri = it.uri.toString(),
                displayName = it.displayName,
                mimeType = it.mimeType,
                size = it.size,
                dateTrashed = System.currentTimeMillis()
            )
        }
        // New trash rows make the trash ID flow emit, which moves these items from allMediaFlow to
        // trashedMediaFlow without a rescan.
        trashDao.insertTrash(trashEntities)
    }

    suspend fun restoreFromTrash(items: List<MediaItem>): Unit = withContext(Dispatchers.IO) {
        // Only trash rows are removed; favorite rows were never touched, so restored items return
        // with their favorite flag.
        trashDao.deleteTrash(items.map { it.id })
    }

    /**
     * Generate or return an IntentSender so UI can trigger the secure system confirm dialog popup.
     */
    fun preparePermanentDeletion(items: List<MediaItem>): IntentSender? {
        // The items are stored before the version check, so onPermanentDeletionConfirmed clears
        // them even when null is returned; a second call replaces the list.
        pendingDeletionItems = items
        val urisToDelete = items.map { it.uri }
        // createDeleteRequest is available from API 30; below that, and on any exception, the
        // caller gets null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val pendingIntent: PendingIntent = MediaStore.createDeleteRequest(context.contentResolver, urisToDelete)
                // When the UI launches this sender, the system shows its own dialog, and it
                // removes the files only if the user approves.
                pendingIntent.intentSender
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }

    /**
     * Removes the confirmed items from the trash and favorites tables after the system delete succeeded.
     */
    suspend fun onPermanentDeletionConfirmed(): Int = withContext(Dispatchers.IO) {
        // The list is read and cleared at once, so a second call finds nothing and returns 0.
        val items = pendingDeletionItems
        pendingDeletionItems = emptyList()
        var count = 0
        items.forEach { item ->
            // Remove from Trash tables
            trashDao.deleteTrash(item.id)
            // Remove from Favorites tables
            favoriteDao.deleteFavorite(item.id)
            // The count is the number of stored items, not the number of DAO rows actually
            // removed.
            count++
        }
        // Re-trigger a query to sync state instantly
        refresh()
        // The refresh above is only launched, so this count returns before the rescan finishes.
        count
    }

    /**
     * Deletes the items directly through the content resolver.
     */
    suspend fun deleteMediaDirectly(items: List<MediaItem>): Result<Int> = withContext(Dispatchers.IO) {
        // deletedCount adds up the resolver's row counts, while handled counts each item whose
        // delete call returned, including calls that removed 0 rows.
        var deletedCount = 0
        var handled = 0
        try {
            items.forEach { item ->
                val count = context.contentResolver.delete(item.uri, null, null)
                handled++
                if (count > 0) {
                    deletedCount += count
                }
                // Local rows are removed even when the resolver reports 0 rows deleted.
                trashDao.deleteTrash(item.id)
                favoriteDao.deleteFavorite(item.id)
            }
            // The refresh is launched and not awaited, so the caller gets the result before the
            // list updates.
            refresh()
            Result.success(deletedCount)
        } catch (e: Exception) {
            // On failure, only the items whose delete call returned leave the local trash records;
            // the rest stay in the trash.
            trashDao.deleteTrash(items.take(handled).map { it.id })
            refresh()
            Result.failure(e)
        }
    }

    // ================= CACHE MAINTENANCE =================

    fun clearThumbnailCache(): Long {
        // Returns the size measured before deletion: 0 if the folder is absent or an exception
        // came before the measurement.
        var freedBytes = 0L
        try {
            // Delete the image disk cache
            val diskCache = context.cacheDir.resolve("image_cache")
            if (diskCache.exists()) {
                freedBytes = getFolderSize(diskCache)
                diskCache.deleteRecursively()
                // Recreating the folder leaves an empty directory at the same path for later cache
                // writes.
                diskCache.mkdirs() // Recreate folder structure
            }
            // Clear in-memory coil cache
            Coil.imageLoader(context).memoryCache?.clear()
        } catch (e: Exception) {
            // ignore
        }
        // The returned value counts only the disk folder; clearing the memory cache adds nothing
        // to it.
        return freedBytes
    }

    /**
     * The folder path matches the one clearThumbnailCache deletes; if the folder is missing, the
     * result is 0.
     */
    fun getCacheSizeBytes(): Long {
        val diskCache = context.cacheDir.resolve("image_cache")
        return getFolderSize(diskCache)
    }

    /**
     * Recursive: a file counts its length and a directory counts the sum of its children, so a
     * folder holding a 100-byte file and a subfolder with a 50-byte file gives 150. A null
     * listFiles result adds nothing.
     */
    private fun getFolderSize(file: File): Long {
        if (!file.exists()) return 0L
        var size: Long = 0
        if (file.isFile()) {
            size = file.length()
        } else {
            file.listFiles()?.forEach { child ->
                size += getFolderSize(child)
            }
        }
        return size
    }
}
