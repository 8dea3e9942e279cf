package com.galdetia.app.data

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galdetia.app.data.local.AlbumEntity
import com.galdetia.app.data.local.AlbumMediaEntity
import com.galdetia.app.data.local.FavoriteEntity
import com.galdetia.app.data.local.GalleryDatabase
import com.galdetia.app.data.local.PreferencesManager
import com.galdetia.app.data.local.ThemeMode
import com.galdetia.app.data.local.TrashEntity
import com.galdetia.app.data.model.Album
import com.galdetia.app.data.model.SortOrder
import com.galdetia.app.data.repository.AlbumRepository
import com.galdetia.app.data.repository.MediaRepository
import com.galdetia.stubs.FakeMediaStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: GalleryDatabase

    @Before fun open() {
        db = Room.databaseBuilder(context, GalleryDatabase::class.java, "t.db").build()
    }

    @After fun close() = db.close()

    @Test fun albumDaoRules() = runBlocking<Unit> {
        val dao = db.albumDao()
        val a = dao.insertAlbum(AlbumEntity(name = "A", createdAt = 1))
        val b = dao.insertAlbum(AlbumEntity(name = "B", createdAt = 2))
        assertTrue(a > 0 && b > a)
        assertEquals(listOf("B", "A"), dao.getAllAlbums().first().map { it.name })
        dao.insertAlbumMedia(listOf(AlbumMediaEntity(a, 10, 100), AlbumMediaEntity(a, 11, 200)))
        // The repeated (a, 10) keeps addedAt 100 and does not stop the row after it.
        dao.insertAlbumMedia(listOf(AlbumMediaEntity(a, 10, 300), AlbumMediaEntity(b, 10, 50)))
        assertEquals(listOf(11L, 10L), dao.getMediaIdsForAlbum(a).first())
        dao.deleteAlbumWithMedia(a)
        assertEquals(listOf("B"), dao.getAllAlbums().first().map { it.name })
        assertEquals(0, dao.getMediaCountForAlbum(a))
        assertEquals(listOf(10L), dao.getMediaIdsForAlbum(b).first())
    }

    @Test fun favoriteDaoRules() = runBlocking<Unit> {
        val dao = db.favoriteDao()
        dao.insertFavorite(FavoriteEntity(1, "u1", 100))
        dao.insertFavorite(FavoriteEntity(2, null, 200))
        dao.insertFavorite(FavoriteEntity(1, "u1", 300))
        assertEquals(listOf(1L, 2L), dao.getFavoriteIds().first())
        dao.deleteFavorite(2)
        assertFalse(dao.isFavorite(2))
        assertTrue(dao.isFavorite(1))
    }

    @Test fun trashDaoRules() = runBlocking<Unit> {
        val dao = db.trashDao()
        fun t(id: Long, time: Long) = TrashEntity(id, "content://media/$id", "p$id", "image/jpeg", 1, time)
        dao.insertTrash(listOf(t(1, 1), t(2, 1), t(3, 1), t(4, 1)))
        dao.insertTrash(listOf(t(1, 2)))
        assertEquals(listOf(1L, 2L, 3L, 4L), dao.getTrashedMediaIds().first().sorted())
        dao.deleteTrash(listOf(1L, 3L))
        dao.deleteTrash(4L)
        assertEquals(listOf(2L), dao.getTrashedMediaIds().first())
    }

    @Test fun userAlbumCountsVisibleMediaWithCover() = runBlocking<Unit> {
        val dir = File(context.filesDir, "media").apply { mkdirs() }
        File(dir, "old.jpg").apply { writeBytes(ByteArray(8)); setLastModified(1_000_000) }
        File(dir, "new.jpg").apply { writeBytes(ByteArray(8)); setLastModified(2_000_000) }
        FakeMediaStore.register(dir)
        val scope = CoroutineScope(Dispatchers.IO)
        val media = MediaRepository(context, db.favoriteDao(), db.trashDao(), scope)
        val repo = AlbumRepository(db.albumDao(), media)
        try {
            withTimeout(10_000) {
                val albums = repo.userAlbumsFlow.stateIn(scope)
                assertEquals(emptyList<Album>(), albums.value)
                val items = media.allMediaFlow.first { it.size == 2 } // newest first: new.jpg, old.jpg
                val id = repo.createAlbum(" Trip ")
                assertEquals(0, albums.first { it.size == 1 }.single().itemCount)
                repo.addMediaToAlbum(id, items)
                albums.first { it.single().itemCount == 2 }
                media.moveToTrash(items.take(1))
                val album = albums.first { it.single().itemCount == 1 }.single()
                assertEquals("Trip", album.name)
                assertEquals(items[1].uri, album.coverUri)
            }
        } finally {
            scope.cancel()
        }
    }

    @Test fun preferencesSurviveNewInstanceAndUnknownNamesFallBack() = runBlocking<Unit> {
        val first = CoroutineScope(Dispatchers.IO + SupervisorJob())
        PreferencesManager(context, first).apply {
            setThemeMode(ThemeMode.DARK)
            setGridColumns(5)
            setShowVideoDuration(false)
        }
        // Only one store may be open on the file, so each is let go before the next opens.
        first.coroutineContext.job.cancelAndJoin()
        val raw = CoroutineScope(Dispatchers.IO + SupervisorJob())
        PreferenceDataStoreFactory.create(scope = raw) { context.preferencesDataStoreFile("settings") }
            .edit { it[stringPreferencesKey("sort_order")] = "SIDEWAYS" }
        raw.coroutineContext.job.cancelAndJoin()
        val second = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val prefs = PreferencesManager(context, second)
        assertEquals(ThemeMode.DARK, prefs.themeMode.first())
        assertEquals(5, prefs.gridColumns.first())
        assertFalse(prefs.showVideoDuration.first())
        assertEquals(SortOrder.NEWEST_FIRST, prefs.sortOrder.first())
        assertEquals(4, prefs.slideshowIntervalSeconds.first())
        second.cancel()
    }
}
