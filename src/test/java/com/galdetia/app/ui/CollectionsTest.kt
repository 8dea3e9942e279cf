/*
 * Drives the Library tab end to end. Four files are seeded through GalleryTest helpers and the
 * activity is launched. The test checks the smart collection counts and covers, then creates,
 * fills, renames, trims and deletes a user album. The shared helpers waitFor(matcher) and
 * longPress wrap the Compose rule, so other UI tests can wait for nodes to appear or vanish and
 * can long-press a text after scrolling to it.
 */
package com.galdetia.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.galdetia.app.GalleryTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Waits until a node matching [matcher] is on screen ([present] false: until none is). */
fun GalleryTest.waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
    waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

/** Waits for [condition], running the main looper, where the app's coroutines finish. */

fun GalleryTest.longPress(text: String) = compose.onNodeWithText(text).performScrollTo().performTouchInput { longClick() }

class CollectionsTest : GalleryTest() {
    @Test
    fun smartCollectionsCountTheMediaAndAlbumsAreCreatedFilledRenamedAndDeleted() {
        val newest = image("new.jpg")
        image("Screenshot_1.png", daysAgo = 2)
        video("clip.mp4", 65_000, daysAgo = 3)
        image("old.jpg", daysAgo = 60)
        launch()
        compose.onNodeWithText("Library").performClick()
        // Recently Added counts 3: the items 0, 2 and 3 days old, but not the one 60 days old.
        mapOf("All Photos" to 4, "Videos" to 1, "Favorites" to 0, "Screenshots" to 1, "Recently Added" to 3,
            "Recently Deleted" to 0).forEach { (name, n) -> waitFor(hasText(name) and hasText("$n items")) }
        // A cover for each non-empty collection, the newest item for All Photos, none for an empty one.
        compose.onNodeWithContentDescription("Videos cover").assertExists()
        compose.onNodeWithContentDescription("Favorites cover").assertDoesNotExist()
        val all = activity.albumViewModel.smartCollections.value.first { it.name == "All Photos" }
        // The All Photos cover must equal the uri the view model holds for new.jpg, the newest
        // file.
        assertEquals(activity.mediaViewModel.sortedMedia.value.first { it.displayName == newest.name }.uri, all.coverUri)
        // A smart collection opens on its own items only.
        compose.onNodeWithText("Videos").performClick()
        waitFor(hasContentDescription("clip.mp4"))
        compose.onNodeWithContentDescription("new.jpg").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()

        compose.onNodeWithContentDescription("New album").performClick()
        // Create stays disabled until a name is typed.
        compose.onNodeWithText("Create").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Trip")
        compose.onNodeWithText("Create").performClick()
        waitFor(hasText("Trip") and hasText("0 items"))
        val trip = activity.albumViewModel.userAlbums.value.single()
        // Fills the album through the view model. With newest-first sorting, the first two items
        // are new.jpg and Screenshot_1.png.
        activity.albumViewModel.addMediaToAlbum(trip.id, activity.mediaViewModel.sortedMedia.value.take(2))
        waitFor(hasText("Trip") and hasText("2 items"))

        // Long-pressing the album card opens its menu, which holds Rename and Delete album.
        longPress("Trip")
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Holiday")
        compose.onNodeWithText("Save").performClick()
        waitFor(hasText("Holiday"))
        compose.onNodeWithText("Holiday").performScrollTo().performClick()
        waitFor(hasContentDescription("new.jpg"))
        compose.onNodeWithContentDescription("new.jpg").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Remove from album").performClick()
        // Removing new.jpg from the album leaves Screenshot_1.png, the other of the two items
        // added.
        waitFor(hasContentDescription("new.jpg"), present = false)
        compose.onNodeWithContentDescription("Screenshot_1.png").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor(hasText("Holiday") and hasText("1 items"))

        longPress("Holiday")
        compose.onNodeWithText("Delete album").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor(hasText("No albums yet"))
        // Deleting the album leaves all four media items in the library.
        assertEquals(4, activity.mediaViewModel.sortedMedia.value.size)
    }
}
