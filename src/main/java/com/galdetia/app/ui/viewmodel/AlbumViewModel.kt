/*
 * Exposes album lists to the UI as StateFlows: six fixed system collections recomputed from the
 * live all-media and trashed-media flows, plus the user albums passed through from
 * AlbumRepository. Both flows are shared in viewModelScope, hold an empty list until the first
 * value arrives, and stop collecting 5 seconds after the last collector leaves. The mutation
 * methods launch repository calls in viewModelScope and return at once; only createAlbum hands a
 * result back, through its callback.
 */
package com.galdetia.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galdetia.app.GalleryApplication
import com.galdetia.app.data.model.Album
import com.galdetia.app.data.model.AlbumType
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.data.repository.AlbumRepository
import com.galdetia.app.data.repository.MediaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AlbumViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the app's Application class to be GalleryApplication, otherwise
     * construction throws ClassCastException.
     */
    private val app = application as GalleryApplication
    val mediaRepository: MediaRepository = app.mediaRepository
    val albumRepository: AlbumRepository = app.albumRepository

    /**
     * Smart collections — computed in real-time from the live media Flow.
     * They update automatically whenever the media changes.
     */
    val smartCollections: StateFlow<List<Album>> = combine(
        mediaRepository.allMediaFlow,
        mediaRepository.trashedMediaFlow
    ) { allMedia, trashedMedia ->
        val photos      = allMedia.filter { !it.isVideo }
        val videos      = allMedia.filter { it.isVideo }
        // Favorites is not split by type, so favorited videos are counted here too.
        val favorites   = allMedia.filter { it.isFavorite }
        // Matches case-insensitively on the file name or the bucket name; a null bucketName counts
        // as no match because null == true is false.
        val screenshots = allMedia.filter {
            it.displayName.contains("screenshot", ignoreCase = true) ||
            it.bucketName?.contains("screenshot", ignoreCase = true) == true
        }
        // 30 days in milliseconds is 2,592,000,000. The cutoff is taken only when one of the
        // source flows emits, so Recently Added does not age on its own while the media stays
        // unchanged.
        val oneMonthAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000

        // Ids 1 to 6 are fixed, so each system album keeps the same id. Each cover is the first
        // matching item in the order the repository supplies, and it is null when nothing matches.
        listOf(
            Album(
                id = 1L, name = "All Photos",
                coverUri = allMedia.firstOrNull()?.uri,
                itemCount = allMedia.size, isSystem = true,
                albumType = AlbumType.ALL_PHOTOS
            ),
            Album(
                id = 2L, name = "Videos",
                coverUri = videos.firstOrNull()?.uri,
                itemCount = videos.size, isSystem = true,
                albumType = AlbumType.VIDEOS
            ),
            Album(
                id = 3L, name = "Favorites",
                coverUri = favorites.firstOrNull()?.uri,
                itemCount = favorites.size, isSystem = true,
                albumType = AlbumType.FAVORITES
            ),
            Album(
                id = 4L, name = "Screenshots",
                coverUri = screenshots.firstOrNull()?.uri,
                itemCount = screenshots.size, isSystem = true,
                albumType = AlbumType.SCREENSHOTS
            ),
            Album(
                id = 5L, name = "Recently Added",
                coverUri = allMedia.filter { it.effectiveDateMs >= oneMonthAgo }.firstOrNull()?.uri,
                itemCount = allMedia.count { it.effectiveDateMs >= oneMonthAgo },
                isSystem = true,
                albumType = AlbumType.RECENTLY_ADDED
            ),
            Album(
                id = 6L, name = "Recently Deleted",
                coverUri = trashedMedia.firstOrNull()?.uri,
                itemCount = trashedMedia.size,
                isSystem = true,
                albumType = AlbumType.TRASH
            )
        )
    }.flowOn(Dispatchers.Default)
     .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** User-created albums. */
    val userAlbums: StateFlow<List<Album>> = albumRepository.userAlbumsFlow
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * onCreated receives the id returned by the repository and runs in viewModelScope; it is never
     * called if the ViewModel is cleared first.
     */
    fun createAlbum(name: String, onCreated: (Long) -> Unit = {}) {
        viewModelScope.launch {
            val id = albumRepository.createAlbum(name)
            onCreated(id)
        }
    }

    /**
     * Returns immediately; the rename runs in viewModelScope and stops if the ViewModel is
     * cleared.
     */
    fun renameAlbum(albumId: Long, newName: String) {
        viewModelScope.launch { albumRepository.renameAlbum(albumId, newName) }
    }

    fun deleteAlbum(albumId: Long) {
        viewModelScope.launch { albumRepository.deleteAlbum(albumId) }
    }

    fun addMediaToAlbum(albumId: Long, items: List<MediaItem>) {
        viewModelScope.launch { albumRepository.addMediaToAlbum(albumId, items) }
    }

    fun removeMediaFromAlbum(albumId: Long, mediaId: Long) {
        viewModelScope.launch { albumRepository.removeMediaFromAlbum(albumId, mediaId) }
    }
}
