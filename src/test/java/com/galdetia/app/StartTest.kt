/*
 * Checks the app's start: the photos grid lists media newest first, and without permission it asks
 * for both media permissions and scans only once they are granted.
 */
package com.galdetia.app

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : GalleryTest() {
    @Test
    fun startShowsThePhotosGridNewestFirst() {
        // The ages are 0, 3, 5 and 9 days, so the expected grid order is new, middle, clip, old.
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

    @Test
    fun withoutPermissionItAsksAndScansOnceGranted() {
        image("a.jpg")
        launch(granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        // Nothing is scanned before the permission is granted.
        assertEquals(0, app.mediaRepository.rawMediaItems.value.size)

        shadowOf(app).grantPermissions(*permissions)
        // IntArray(2) is all zeros, and zero is PERMISSION_GRANTED, so both permissions are
        // reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(2))
        waitForScan()
        compose.onNodeWithContentDescription("a.jpg").assertExists()
    }
}
