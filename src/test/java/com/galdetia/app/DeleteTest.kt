/*
 * Checks that deleting a photo from its viewer, when system delete requests are not supported,
 * removes the file and its media entry without launching any IntentSender.
 */
package com.galdetia.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.galdetia.stubs.FakeMediaStore
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeleteTest : GalleryTest() {
    @Test
    fun withoutASystemRequestTheFileIsDeletedDirectly() {
        // With requests switched off, the delete has to go to the file directly.
        FakeMediaStore.requestsSupported = false
        val gone = image("gone.jpg")
        image("other.jpg", daysAgo = 1)
        launch()
        compose.onNodeWithContentDescription("gone.jpg").performClick()
        compose.onNodeWithContentDescription("Delete").performClick()
        waitFor { !gone.exists() }
        waitFor { app.mediaRepository.rawMediaItems.value.none { it.displayName == "gone.jpg" } }
        // No system request was launched, so the deletion happened without asking the user.
        assertNull(shadowOf(activity).lastIntentSenderRequest)
    }
}
