package com.galdetia.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A user album. An id of 0 asks SQLite for a new one on insert.
 */
@Entity(tableName = "albums")
data class AlbumEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String?,
    val createdAt: Long = System.currentTimeMillis()
)

/**
 * One media item in one album; each pair is stored once.
 */
@Entity(tableName = "album_media", primaryKeys = ["albumId", "mediaId"])
data class AlbumMediaEntity(
    val albumId: Long,
    val mediaId: Long,
    val addedAt: Long = System.currentTimeMillis()
)

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val mediaId: Long,
    val uriString: String?,
    val addedAt: Long = System.currentTimeMillis()
)

/**
 * A media item moved to the trash; the file itself stays in MediaStore until deleted for good.
 */
@Entity(tableName = "trash")
data class TrashEntity(
    @PrimaryKey val mediaId: Long,
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val size: Long,
    val dateTrashed: Long
)
