package com.galdetia.app.data.repository

import com.galdetia.app.data.local.AlbumDao
import com.galdetia.app.data.local.AlbumEntity
import com.galdetia.app.data.local.AlbumMediaEntity
import com.galdetia.app.data.model.Album
import com.galdetia.app.data.model.AlbumType
import com.galdetia.app.data.model.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class AlbumRepository(
    private val albumDao: AlbumDao,
    private val mediaRepository: MediaRepository
) {
    /**
     * Flow of user albums, re-emitted whenever the albums, their media or the media library change.
     * Each album counts its media present in the library (not trashed), and its cover is the first
     * of them in album order, as getMediaForAlbum lists them.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val userAlbumsFlow: Flow<List<Album>> = albumDao.getAllAlbums()
        .flatMapLatest { albumEntities ->
            // Every album is reported as a non-system USER_ALBUM, in the order the DAO returns
            // them. combine over no flows would never emit, so no albums is an empty list.
            if (albumEntities.isEmpty()) return@flatMapLatest flowOf(emptyList<Album>())
            combine(albumEntities.map { entity ->
                getMediaForAlbum(entity.id).map { items ->
                    Album(
                        id = entity.id,
                        name = entity.name.orEmpty(),
                        coverUri = items.firstOrNull()?.uri,
                        itemCount = items.size,
                        isSystem = false,
                        albumType = AlbumType.USER_ALBUM,
                        createdAt = entity.createdAt
                    )
                }
            }) { it.toList() }
        }

    /**
     * Flow of all media items that belong to a specific user album.
     * Maps media IDs to actual MediaItem objects.
     */
    fun getMediaForAlbum(albumId: Long): Flow<List<MediaItem>> {
        // combine re-emits when either the album's ID list or the whole media library changes, so
        // removals from either side show up.
        return albumDao.getMediaIdsForAlbum(albumId)
            .combine(mediaRepository.allMediaFlow) { mediaIds, allMedia ->
                val mediaMap = allMedia.associateBy { it.id }
                // IDs whose media no longer exists in the library are dropped silently, and the
                // remaining items keep the order of the ID list.
                mediaIds.mapNotNull { mediaMap[it] }
            }
    }

    /**
     * Creates a new user album. Returns the created album ID.
     */
    suspend fun createAlbum(name: String): Long = withContext(Dispatchers.IO) {
        // The name is stored trimmed, so an all-whitespace name is stored as an empty string;
        // nothing here rejects it.
        val entity = AlbumEntity(name = name.trim())
        albumDao.insertAlbum(entity)
    }

    /**
     * Renames an existing user album.
     */
    suspend fun renameAlbum(albumId: Long, newName: String): Unit = withContext(Dispatchers.IO) {
        val entity = AlbumEntity(id = albumId, name = newName.trim())
        albumDao.updateAlbum(entity)
    }

    /**
     * Deletes a user album and all its associations (cascade).
     */
    suspend fun deleteAlbum(albumId: Long): Unit = withContext(Dispatchers.IO) {
        albumDao.deleteAlbumWithMedia(albumId)
    }

    /**
     * Adds multiple media items to an album.
     */
    suspend fun addMediaToAlbum(albumId: Long, mediaItems: List<MediaItem>): Unit = withContext(Dispatchers.IO) {
        // An empty list still reaches the DAO as an empty insert, and duplicate items are passed
        // through unchanged.
        val entities = mediaItems.map { item ->
            AlbumMediaEntity(albumId = albumId, mediaId = item.id)
        }
        albumDao.insertAlbumMedia(entities)
    }

    /**
     * Removes a media item from an album.
     */
    suspend fun removeMediaFromAlbum(albumId: Long, mediaId: Long): Unit = withContext(Dispatchers.IO) {
        albumDao.removeMediaFromAlbum(albumId, mediaId)
    }
}
