package com.galdetia.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The app's Room database; GalleryDatabase_Impl is kept by hand in Room's generated style.
 */
@Database(
    entities = [AlbumEntity::class, AlbumMediaEntity::class, FavoriteEntity::class, TrashEntity::class],
    version = 1,
    exportSchema = false
)
abstract class GalleryDatabase : RoomDatabase() {
    abstract fun albumDao(): AlbumDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun trashDao(): TrashDao
}
