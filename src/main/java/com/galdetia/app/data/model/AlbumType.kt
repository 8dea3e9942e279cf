/*
 * Fixed set of album kinds; USER_ALBUM is the type Album defaults to.
 */
package com.galdetia.app.data.model

enum class AlbumType {
    ALL_PHOTOS,
    VIDEOS,
    FAVORITES,
    SCREENSHOTS,
    RECENTLY_ADDED,
    TRASH,
    USER_ALBUM
}
