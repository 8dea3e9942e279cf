package com.galdetia.app

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : GalleryTest() {
    @Test
    fun startShowsThePhotosGridNewestFirst() {
        image("new.jpg")
        image("middle.jpg", daysAgo = 3)
        video("clip.mp4", durationMs = 65_000, daysAgo = 5)
        image("old.jpg", daysAgo = 9)
        launch()

        compose.onAllNodesWithText("Photos")[0].assertExists()
        val tops = listOf("new.jpg", "middle.jpg", "clip.mp4", "old.jpg").map {
            compose.onNodeWithContentDescription(it).getBoundsInRoot()
        }
        // Newest first: each cell comes after the one before it, in reading order.
        tops.zipWithNext().forEach { (a, b) -> assertTrue(a.top < b.top || a.top == b.top && a.left < b.left) }
    }
}
