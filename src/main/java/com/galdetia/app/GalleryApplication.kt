package com.galdetia.app

import android.app.Application
import androidx.room.Room
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import com.galdetia.app.data.local.GalleryDatabase
import com.galdetia.app.data.local.PreferencesManager
import com.galdetia.app.data.repository.AlbumRepository
import com.galdetia.app.data.repository.MediaRepository
import com.galdetia.app.data.youtube.YouTubeBackupManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Owns the database, the settings and the repositories. Each is created on first use, so nothing
 * opens a file or scans media until a screen asks for it.
 */
class GalleryApplication : Application(), ImageLoaderFactory {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val database: GalleryDatabase by lazy {
        Room.databaseBuilder(this, GalleryDatabase::class.java, "galdetia.db").build()
    }

    val preferencesManager: PreferencesManager by lazy { PreferencesManager(this) }

    val mediaRepository: MediaRepository by lazy {
        MediaRepository(this, database.favoriteDao(), database.trashDao(), appScope)
    }

    val albumRepository: AlbumRepository by lazy { AlbumRepository(database.albumDao(), mediaRepository) }

    override fun onCreate() {
        super.onCreate()
        YouTubeBackupManager.init(this)
    }

    /** Coil's loader for every AsyncImage: videos get a frame through VideoFrameDecoder. */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this).components { add(VideoFrameDecoder.Factory()) }.build()
}
