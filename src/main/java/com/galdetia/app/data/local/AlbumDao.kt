/*
 * Room access to user albums and the media each album holds. Albums read newest-created first, and
 * an album's media ids read newest-added first; both reads are flows that emit again when their
 * tables change. Membership rows are inserted with conflicts ignored, so adding an item twice
 * keeps its first addedAt.
 */
package com.galdetia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AlbumDao {
    /**
     * Returns the row id of the inserted or replaced album.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlbum(album: AlbumEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAlbumMedia(items: List<AlbumMediaEntity>)

    @Update
    suspend fun updateAlbum(album: AlbumEntity)

    @Query("SELECT * FROM albums ORDER BY createdAt DESC")
    fun getAllAlbums(): Flow<List<AlbumEntity>>

    @Query("SELECT mediaId FROM album_media WHERE albumId = :albumId ORDER BY addedAt DESC")
    fun getMediaIdsForAlbum(albumId: Long): Flow<List<Long>>

    @Query("SELECT COUNT(*) FROM album_media WHERE albumId = :albumId")
    suspend fun getMediaCountForAlbum(albumId: Long): Int

    @Query("DELETE FROM albums WHERE id = :albumId")
    suspend fun deleteAlbum(albumId: Long)

    @Query("DELETE FROM album_media WHERE albumId = :albumId AND mediaId = :mediaId")
    suspend fun removeMediaFromAlbum(albumId: Long, mediaId: Long)

    @Query("DELETE FROM album_media WHERE albumId = :albumId")
    suspend fun removeAllMediaFromAlbum(albumId: Long)

    /**
     * Removes the album's media rows, then the album; the implementation runs both in one
     * transaction.
     */
    @Transaction
    suspend fun deleteAlbumWithMedia(albumId: Long) {
        // The tables declare no foreign key, so the member rows have to be deleted explicitly;
        // deleting only the album row would leave them behind.
        removeAllMediaFromAlbum(albumId)
        deleteAlbum(albumId)
    }
}
