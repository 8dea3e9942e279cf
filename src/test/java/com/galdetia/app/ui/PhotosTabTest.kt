/*
 * Checks the Photos tab in two ways. First, how the timeline groups items under Days, Months and
 * Years headers, and that a column change keeps the chosen grouping. Second, how the multi-select
 * batch actions (favorite, YouTube backup, trash, add to album, device delete) change the grid.
 * key builds the header text for a date so many days back. count and shown read the semantics tree
 * to find how many nodes carry a text, or whether a description is present.
 */
package com.galdetia.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.galdetia.app.GalleryTest
import com.galdetia.app.data.youtube.YouTubeBackupManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Runs on a 1000dp-tall screen, so the groups checked here are laid out without scrolling.
 */
@Config(qualifiers = "h1000dp")
class PhotosTabTest : GalleryTest() {
    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun shown(description: String) =
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    /**
     * Formats the moment daysAgo days before now with pattern, giving the text that group's header
     * should carry.
     */
    private fun key(daysAgo: Int, pattern: String) =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))

    @Test
    fun timelineModesGroupByDayMonthAndYear() {
        image("a.jpg"); image("b.jpg"); image("c.jpg", daysAgo = 40); image("d.jpg", daysAgo = 400)
        launch()
        for ((mode, pattern) in listOf("Days" to "MMMM d, yyyy", "Months" to "MMMM yyyy")) {
            compose.onNodeWithText(mode).performClick()
            waitFor { count(key(0, pattern)) == 1 }
            // a.jpg and b.jpg share today's group (2 items). c.jpg (40 days back) and d.jpg (400
            // days back) each sit alone, since 40 days always crosses into another month and day.
            assertEquals(listOf(1, 2), listOf(count("2 items"), count("1 items")))
        }
        compose.onNodeWithText("Years").performClick()
        waitFor { count(key(400, "yyyy")) == 1 }
        // 400 days always reaches an earlier year, but 40 days back may not. In the same year,
        // today's group holds a, b and c (3 items); otherwise it holds a and b (2 items).
        val sameYear = key(40, "yyyy") == key(0, "yyyy")
        assertEquals(1, count(if (sameYear) "3 items" else "2 items"))
        // A column change is a settings write: the chosen view stays.
        click("Fewer columns")
        // The new column count is read back from the stored preference, not from the screen.
        waitFor { runBlocking { app.preferencesManager.gridColumns.first() } == 2 }
        idle()
        // After the settings write, the Years grouping is still shown, with one header for d.jpg's
        // year.
        assertEquals(1, count(key(400, "yyyy")))
        compose.onNodeWithText("All Photos").performClick()
        // All Photos shows no group headers, so no 1 items label remains.
        waitFor { count("1 items") == 0 }
        compose.onNodeWithContentDescription("d.jpg").assertExists()
    }

    @Test
    fun selectionAndItsBatchActionsChangeTheGrid() {
        image("p1.jpg"); image("p2.jpg"); val p3 = image("p3.jpg"); video("v1.mp4", 65_000)
        launch()
        // Long-presses an item to select it, then idles so the selection bar is composed before
        // the next click.
        val longPress = { name: String -> compose.onNodeWithContentDescription(name).performTouchInput { longClick() }; idle() }
        longPress("p1.jpg")
        compose.onNodeWithText("1 selected").assertExists()
        click("Select all")
        compose.onNodeWithText("4 selected").assertExists()
        click("Clear selection")

        // Backing up a selection without videos is refused quietly.
        longPress("p2.jpg")
        click("Back up videos")
        idle()
        assertFalse(YouTubeBackupManager.isBackingUp.value)
        compose.onNodeWithText("1 selected").assertExists()
        click("Favorite")
        waitFor { compose.onAllNodesWithContentDescription("Favorite").fetchSemanticsNodes().size == 2 }

        // With a selection open, a plain click adds v1.mp4, making two selected. The backup now
        // has a video to work on, and it clears the selection when done.
        compose.onNodeWithContentDescription("v1.mp4").performClick()
        click("Back up videos")
        waitFor { shown("Backed up") && count("2 selected") == 0 }
        compose.onNodeWithText("Backup complete", substring = true).assertExists()

        longPress("p1.jpg")
        click("Move to trash")
        waitFor { !shown("p1.jpg") }

        longPress("p2.jpg")
        click("Add to album")
        // Types a new album name in the dialog that Add to album opens. The wait reads the
        // repository until Trip holds only p2.jpg.
        compose.onNode(hasSetTextAction()).performTextInput("Trip")
        compose.onNodeWithText("Create").performClick()
        waitFor {
            runBlocking {
                val albums = activity.albumViewModel.albumRepository
                val album = albums.userAlbumsFlow.first().firstOrNull { it.name == "Trip" }
                album != null && albums.getMediaForAlbum(album.id).first().map { it.displayName } == listOf("p2.jpg")
            }
        }
        compose.onNodeWithText("1 selected").assertDoesNotExist()

        longPress("p3.jpg")
        click("Delete from device")
        confirmSystemDelete()
        waitFor { !shown("p3.jpg") }
        // The device delete removes the file itself, not just its grid entry.
        assertFalse(p3.exists())
    }
}
