/*
 * Covers three screens reached from the Photos tab. Search narrows by text, media type, folder and
 * year. A slideshow is driven by the Compose test clock. The storage insights list is ordered by
 * file size. shown compares the visible subset of four fixed item names, kept in that fixed order,
 * with the expected names, so a check fails if any extra item is still on screen.
 */
package com.galdetia.app.ui

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galdetia.app.GalleryTest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@Config(qualifiers = "h1000dp")
class SearchAndInsightsTest : GalleryTest() {
    private fun shown(vararg names: String) = listOf("beach.jpg", "beach_clip.mp4", "city.jpg", "old.jpg")
        .filter { compose.onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty() } == names.toList()

    @Test
    fun searchNarrowsByTextFolderDateAndFilterAndOpensTheViewer() {
        image("beach.jpg"); video("beach_clip.mp4", 5_000); image("city.jpg", folder = "Screenshots"); image("old.jpg", daysAgo = 400)
        launch()
        compose.onNodeWithText("Search").performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("beach")
        // The text beach matches the two names that contain it, and the Videos filter then keeps
        // only the clip.
        waitFor { shown("beach.jpg", "beach_clip.mp4") }
        compose.onNodeWithText("Videos").performClick()
        waitFor { shown("beach_clip.mp4") }
        compose.onNodeWithContentDescription("Clear search").performClick()
        // city.jpg was seeded in a Screenshots folder, so that folder chip alone picks it.
        compose.onNodeWithText("Screenshots").performScrollTo().performClick()
        waitFor { shown("city.jpg") }
        compose.onNodeWithText("All").performScrollTo().performClick()
        // A year matches the items' dates.
        field.performTextInput(SimpleDateFormat("yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() - 400 * 86_400_000L)))
        waitFor { shown("old.jpg") }
        compose.onNodeWithContentDescription("old.jpg").performClick()
        // Opening a result leaves search, so no text field remains once the viewer shows.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun slideshowAdvancesByItselfWrapsAndPauses() {
        image("s1.jpg"); image("s2.jpg"); image("s3.jpg")
        launch()
        compose.onNodeWithContentDescription("Slideshow").performClick()
        waitFor { compose.onAllNodesWithText("1 / 3").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("s1.jpg").assertExists()
        // With the clock driven by hand, a step just past 4 seconds moves the slideshow from 1 / 3
        // to 2 / 3 with no input.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(4_100)
        compose.onNodeWithText("2 / 3").assertExists()
        compose.mainClock.autoAdvance = true
        // Next from 2 / 3 reaches 3 / 3 and then wraps to 1 / 3. Previous from 1 / 3 wraps back to
        // 3 / 3.
        for ((button, shows) in listOf("Next" to "3 / 3", "Next" to "1 / 3", "Previous" to "3 / 3")) {
            compose.onNodeWithContentDescription(button).performClick()
            compose.onNodeWithText(shows).assertExists()
        }
        compose.onNodeWithContentDescription("Pause").performClick()
        // While paused, 10 seconds of clock time leave the position at 3 / 3.
        compose.mainClock.advanceTimeBy(10_000)
        compose.onNodeWithText("3 / 3").assertExists()
        compose.onNodeWithContentDescription("Exit Slideshow").performClick()
        compose.onNodeWithContentDescription("Slideshow").assertExists()
    }

    @Test
    fun insightsListTheLargestFileFirstAndOpenIt() {
        // big.jpg gets 50,000 extra bytes so it is clearly the largest file.
        image("small.jpg"); video("clip.mp4", 3_000); image("big.jpg").appendBytes(ByteArray(50_000))
        launch()
        compose.onNodeWithContentDescription("Storage insights").performClick()
        waitFor { compose.onAllNodesWithText("big.jpg").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("2 items", substring = true).assertExists()
        val tops = listOf("big.jpg", "clip.mp4", "small.jpg").map { compose.onNodeWithText(it).getBoundsInRoot().top }
        // The rows' top edges must already be in ascending order, so the list reads big.jpg,
        // clip.mp4, small.jpg from the top.
        assertEquals(tops.sorted(), tops)
        compose.onNodeWithText("big.jpg").performClick()
        // Clicking a row opens that item, and the insights title goes away.
        waitFor { compose.onAllNodesWithText("Largest Media Files").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("big.jpg", substring = true)[0].assertExists()
        // Back steps to the insights, then to the Photos tab.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Largest Media Files").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Largest Media Files").assertDoesNotExist()
    }
}
