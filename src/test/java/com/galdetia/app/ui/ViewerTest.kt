/*
 * Tests the full-screen viewer: swiping between items, toggling favorite, and sharing through a
 * chooser intent. It also covers deleting after the system prompt and YouTube backup, both from
 * the viewer and from the backup sheet. Finally, it opens VIEW intents for library items, outside
 * files and another app's content. backedUpIds reads the id set kept in the backup
 * SharedPreferences, and idOf turns a file into the id at the end of its fake MediaStore uri, so
 * the two can be compared. SharedVideos is a minimal ContentProvider whose only real answer is a
 * video type.
 */
package com.galdetia.app.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.espresso.Espresso
import com.galdetia.app.GalleryTest
import com.galdetia.app.MainActivity
import com.galdetia.app.data.youtube.YouTubeBackupManager
import com.galdetia.stubs.FakeMediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf

class ViewerTest : GalleryTest() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun marked(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    private fun backedUpIds() = app.getSharedPreferences("gallery_club_youtube_backup", Context.MODE_PRIVATE)
        .getStringSet("backed_up_video_ids", emptySet())!!
    private fun idOf(file: File) = ContentUris.parseId(FakeMediaStore.contentUri(store, file)).toString()

    @Test
    fun viewerSwipesFavoritesSharesAndDeletes() {
        image("a.jpg")
        val b = image("b.jpg", daysAgo = 1)
        launch()
        compose.onNodeWithContentDescription("a.jpg").performClick()
        idle()
        compose.onNodeWithText("a.jpg").assertExists()
        // a.jpg is the newest, so it opens as item 1 of 2.
        compose.onNodeWithText("1 / 2").assertExists()

        compose.onNodeWithContentDescription("a.jpg").performTouchInput { swipeLeft() }
        // Swiping left moves to the older item, b.jpg.
        compose.waitUntil(15_000) { shows("2 / 2") }
        compose.onNodeWithText("b.jpg").assertExists()

        compose.onNodeWithContentDescription("Favorite").performClick()
        // The favorite button switches its description to Unfavorite once set, and back once
        // cleared.
        compose.waitUntil(15_000) { marked("Unfavorite") }
        compose.onNodeWithContentDescription("Unfavorite").performClick()
        compose.waitUntil(15_000) { marked("Favorite") }

        compose.onNodeWithContentDescription("Share").performClick()
        idle()
        // Share starts a chooser, and the intent it wraps carries b.jpg's content uri as its
        // stream.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The getParcelableExtra overload that takes a class needs API 33 or newer.
        val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(FakeMediaStore.contentUri(store, b), inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        compose.onNodeWithContentDescription("Delete").performClick()
        idle()
        confirmSystemDelete()
        compose.waitUntil(15_000) { !b.exists() }
    }

    @Test
    fun videosBackUpFromViewerAndFromTheSheet() {
        val one = video("one.mp4", durationMs = 65_000)
        val two = video("two.mp4", durationMs = 5_000, daysAgo = 1)
        val three = video("three.mp4", durationMs = 5_000, daysAgo = 2)
        launch()
        compose.onNodeWithContentDescription("one.mp4").performClick()
        idle()
        compose.onNodeWithContentDescription("Back up to YouTube").performClick()
        compose.onNodeWithText("Back up").performClick()
        compose.waitUntil(15_000) { shows("Backing up") }
        compose.waitUntil(15_000) { marked("Backed up") }
        compose.waitUntil(15_000) { shows("Successfully backed up 'one.mp4'") }
        // Only one.mp4's id is stored as backed up.
        assertEquals(setOf(idOf(one)), backedUpIds())

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("YouTube backup").performClick()
        // The sheet counts the two videos not yet backed up against the one that is.
        compose.waitUntil(15_000) { shows("2 pending, 1 backed up") }
        // Closing the sheet mid-backup cancels it, and the backup state is released.
        compose.onNodeWithText("Back up all").performClick()
        Espresso.pressBack()
        // Waits until the cancelled run has cleared the shared backing-up flag, before Back up all
        // is tried again.
        waitFor { !YouTubeBackupManager.isBackingUp.value }
        compose.onNodeWithContentDescription("YouTube backup").performClick()
        compose.onNodeWithText("Back up all").performClick()
        compose.waitUntil(15_000) { shows("0 pending, 3 backed up") }
        // After the second run, all three ids are stored.
        assertEquals(setOf(one, two, three).map { idOf(it) }.toSet(), backedUpIds())
    }

    @Test
    fun viewIntentsOpenLibraryItemsInPlaceAndOutsideFilesAlone() {
        image("new.jpg")
        val inside = image("inside.jpg", daysAgo = 1)
        image("old.jpg", daysAgo = 2)
        // Moves the file into the test's temporary folder, out of the library, so its file uri
        // names no library item.
        val outside = File(temp.root, "holiday.jpg").also { image("holiday.jpg").renameTo(it) }
        launch()
        // The VIEW intent is copied for each use. onNewIntent is protected, so it is called by
        // reflection, as if the running activity received a new intent.
        val view = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
        // Another app opens a library item while the gallery runs.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent",
            ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent(view).setData(FakeMediaStore.contentUri(store, inside))))
        // inside.jpg is one day old, between new.jpg and old.jpg, so it opens as item 2 of 3.
        compose.waitUntil(15_000) { shows("2 / 3") }
        compose.onNodeWithText("inside.jpg").assertExists()

        scenario.close()
        launch(Intent(view).setData(Uri.fromFile(outside)))
        compose.waitUntil(15_000) { shows("1 / 1") }
        compose.onNodeWithContentDescription("Details").performClick()
        idle()
        // With details open, the outside file's name shows twice, and today's date appears,
        // matching a file made today.
        assertEquals(2, compose.onAllNodesWithText("holiday.jpg").fetchSemanticsNodes().size)
        val today = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(Date())
        assertFalse(compose.onAllNodesWithText(today, substring = true).fetchSemanticsNodes().isEmpty())

        // Another app's video, by a content uri that doesn't name it one, plays.
        Robolectric.buildContentProvider(SharedVideos::class.java).create("com.other.share")
        // The provider registered above under com.other.share serves the next uri. Its path
        // files/7 carries no extension, so only the provider's type marks it as a video.
        scenario.close()
        launch(Intent(view).setData(Uri.parse("content://com.other.share/files/7")))
        compose.waitUntil(15_000) { marked("Play") }
    }
}

/** Another app's provider that shares its files by uri and tells their type. */
class SharedVideos : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every uri reports video/mp4.
     */
    override fun getType(uri: Uri) = "video/mp4"
    /**
     * No query returns rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
