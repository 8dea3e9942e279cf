/*
 * Album record; defaults mean no cover, zero items, a user album, created at construction time.
 */
package com.galdetia.app.data.model

import android.net.Uri

data class Album(
    val id: Long,
    val name: String,
    val coverUri: Uri? = null,
    val itemCount: Int = 0,
    val isSystem: Boolean = false,
    val albumType: AlbumType = AlbumType.USER_ALBUM,
    val createdAt: Long = System.currentTimeMillis()
)
