/*
 * Runs the app's YouTube screen under Robolectric against the local YouTubeApiStub instead of the
 * real API. The @Before step starts the server and points the "youtube_api" base_url preference at
 * it before any test calls launch(), and @After stops it again. The first test searches on the
 * YouTube tab, checks which results are listed, then moves the player on by swipe and by the Next
 * button, reading the URL the WebView last loaded. The second hands a query over from the Search
 * tab, then stops the server mid-test to check the error.
 */
package com.galdetia.app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.galdetia.app.GalleryTest
import com.galdetia.stubs.YouTubeApiStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class YouTubeTest : GalleryTest() {

    @Before
    fun startStandIn() {
        val port = YouTubeApiStub.start()
        // Written before launch(), so the app's first call goes to the stand-in.
        app.getSharedPreferences("youtube_api", Context.MODE_PRIVATE).edit().putString("base_url", "http://127.0.0.1:$port/youtube/v3/").commit()
        image("a.jpg")
    }

    @After
    fun stopStandIn() = YouTubeApiStub.stop()

    /**
     * Matching on the Tab role as well as the title makes the click land on the tab itself, not on
     * other text that reads the same.
     */
    private fun tab(title: String) = compose.onNode(
        hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    ).performClick()

    /**
     * Unlike onNodeWithText, this returns false instead of failing when nothing matches, so it can
     * serve as a waitUntil condition and in checks that a text is absent.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 15 seconds and fails with a timeout if the text never appears.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) { shown(text) }

    private fun loadedUrl(): String? {
        // Depth-first over the view tree, returning the first WebView found; if there is none the
        // result is null and the !! below throws.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        idle()
        // Robolectric's WebView shadow records the URL of the last load call, so this reads what
        // the player asked for, not what was displayed.
        return shadowOf(find(activity.window.decorView)!!).lastLoadedUrl
    }

    @Test
    fun searchOnTabListsOnlyMatchesAndPlayerGoesToNextVideo() {
        launch()
        tab("YouTube")
        // Every word must match, in title, description or channel.
        compose.onNode(hasSetTextAction()).performTextInput("mountain TIMELAPSE")
        compose.onNodeWithContentDescription("Search YouTube").performClick()
        waitForText("Alpine Mountain Timelapse 4K")
        compose.onNodeWithText("Northern Lights over Mountain Lake").assertIsDisplayed()
        // Each of these titles carries only one of the two query words, so their absence shows
        // that every word must match, not just any.
        assertEquals(false, shown("Mountain Biking Downhill") || shown("City Night Timelapse"))

        compose.onNodeWithText("Alpine Mountain Timelapse 4K").performClick()
        waitForText("Clouds rolling over alpine ridges at sunrise.")
        // The player loads the YouTube embed URL built from the tapped video's id.
        assertEquals("https://www.youtube.com/embed/stubVid0001", loadedUrl())
        // A leftward swipe across the screen, below the video.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.9f, height * 0.85f), Offset(width * 0.1f, height * 0.85f)) }
        waitForText("Aurora timelapse reflected in still water.")
        // The swipe moved on to the next result in the list, the Northern Lights video, and the
        // embed URL changed with it.
        assertEquals("https://www.youtube.com/embed/stubVid0007", loadedUrl())
        // The last video has no next one: the player stays on it.
        compose.onNodeWithContentDescription("Next video").performClick()
        idle()
        // Same URL as before the tap, so Next did nothing on the last result.
        assertEquals("https://www.youtube.com/embed/stubVid0007", loadedUrl())
        compose.onNodeWithContentDescription("Back").performClick()
        // Going back shows the result list again with the earlier search still applied.
        waitForText("Alpine Mountain Timelapse 4K")
    }

    @Test
    fun queryHandedFromSearchIsAppliedAndFailedCallShowsError() {
        launch()
        tab("Search")
        compose.onNode(hasSetTextAction()).performTextInput("kitten")
        // Tapping this entry on the Search tab opens the YouTube tab with the typed query already
        // searched.
        compose.onNodeWithText("\u25b6 YouTube 4K Stream").performClick()
        waitForText("Kitten Plays with Yarn")
        assertEquals(false, shown("Street Food Tour"))

        // With the server stopped, the next search request can't connect, which is the failure
        // this test needs.
        YouTubeApiStub.stop()
        // The text is inserted after the query already in the field, giving "kitten yarn".
        compose.onNode(hasSetTextAction()).performTextInput(" yarn")
        compose.onNodeWithContentDescription("Search YouTube").performClick()
        compose.waitUntil(15_000) { shown("Could not load videos", substring = true) }
        // After the failed call the earlier results are no longer shown, not just covered by the
        // error.
        assertEquals(false, shown("Kitten Plays with Yarn"))
    }
}
