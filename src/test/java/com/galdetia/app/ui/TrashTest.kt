/*
 * Fills Recently Deleted with three of four images through the view model. It restores one,
 * deletes one for good after the system delete prompt, and empties the rest. Along the way it
 * checks the grid, the library list and the files on disk.
 */
package com.galdetia.app.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.galdetia.app.GalleryTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TrashTest : GalleryTest() {
    @Test
    fun trashRestoresDeletesForeverAndEmpties() {
        val (a, b, c) = listOf("a.jpg", "b.jpg", "c.jpg").map { image(it) }
        val keep = image("keep.jpg")
        launch()
        val media = activity.mediaViewModel
        media.moveToTrash(media.sortedMedia.value.filter { it.displayName != keep.name })
        compose.onNodeWithText("Library").performClick()
        waitFor(hasText("Recently Deleted") and hasText("3 items"))
        compose.onNodeWithText("Recently Deleted").performScrollTo().performClick()
        waitFor(hasContentDescription("c.jpg"))

        // Long-presses an item to select it, then taps the named action in the selection bar.
        fun act(name: String, action: String) {
            compose.onNodeWithContentDescription(name).performTouchInput { longClick() }
            compose.onNodeWithContentDescription(action).performClick()
        }
        act("a.jpg", "Restore")
        waitFor(hasContentDescription("a.jpg"), present = false)
        // The restored item rejoins the library beside keep.jpg.
        waitFor { media.sortedMedia.value.map { it.displayName }.sorted() == listOf("a.jpg", "keep.jpg") }

        act("b.jpg", "Delete forever")
        confirmSystemDelete()
        waitFor(hasContentDescription("b.jpg"), present = false)
        assertFalse(b.exists())

        compose.onNodeWithContentDescription("Empty trash").performClick()
        compose.onNodeWithText("Empty").performClick()
        confirmSystemDelete()
        waitFor(hasText("Trash is empty"))
        // a.jpg was restored before the trash was emptied, so only c.jpg's file is gone.
        assertEquals(listOf(true, false), listOf(a, c).map { it.exists() })
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor(hasText("Recently Deleted") and hasText("0 items"))
    }
}
