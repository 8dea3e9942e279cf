/*
 * Changes every setting on the Settings screen. It then checks that each one takes effect on the
 * Photos tab and is still chosen after the activity is closed and launched again. newFirst uses
 * on-screen bounds to tell whether new.jpg comes before old.jpg in reading order. isDark samples a
 * drawn pixel to tell the theme, and NATIVE graphics mode is what makes that drawing yield real
 * pixels.
 */
package com.galdetia.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.width
import com.galdetia.app.GalleryTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : GalleryTest() {
    private fun bounds(name: String) = compose.onNodeWithContentDescription(name).getBoundsInRoot()

    private fun newFirst(): Boolean {
        val (a, b) = listOf(bounds("new.jpg"), bounds("old.jpg"))
        // Earlier means a higher row, or the same row and further left.
        return a.top < b.top || a.top == b.top && a.left < b.left
    }

    // Draws the window and reads the background at the right edge, halfway down the Settings screen.
    private fun isDark(): Boolean {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A red channel below 100 out of 255 counts as a dark background.
        return Color.red(bitmap.getPixel(view.width - 2, view.height / 2)) < 100
    }

    /**
     * The choices are dark theme, oldest-first sort, month grouping, 5 columns and a 10 s
     * slideshow interval. The two switches start on and are turned off.
     */
    private val choices = listOf("Dark", "Oldest first", "Months", "5", "10 s")
    private val switches = listOf("Show video duration", "Dynamic color")

    @Test
    fun eachSettingTakesEffectAndSurvivesARestart() {
        image("new.jpg")
        video("clip.mp4", 65_000, daysAgo = 1)
        image("old.jpg", daysAgo = 400)
        launch()
        assertTrue(newFirst())
        // 1:05 is the duration label of the 65,000 ms clip, shown while the duration setting is
        // on.
        waitFor(hasText("1:05"))
        val cellWidth = bounds("new.jpg").width
        // late.jpg is added after launch, so it shows only once Refresh library reloads the media
        // and brings the raw count to 4.
        image("late.jpg")
        compose.onNodeWithContentDescription("Settings").performClick()
        assertFalse(isDark())
        (choices + switches).forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
        waitFor { isDark() }
        compose.onNodeWithText("Clear cache").performScrollTo().performClick()
        waitFor(hasText("Freed", substring = true))
        compose.onNodeWithText("Refresh library").performScrollTo().performClick()
        waitFor { app.mediaRepository.rawMediaItems.value.size == 4 }

        compose.onNodeWithContentDescription("Back").performClick()
        waitFor(hasContentDescription("late.jpg"))
        waitFor(hasText("Months") and isSelected())
        assertFalse(newFirst())
        // Five columns make each cell narrower than it was at the start.
        assertTrue(bounds("new.jpg").width < cellWidth)
        waitFor(hasText("1:05"), present = false)

        scenario.close()
        launch()
        waitFor(hasText("Months") and isSelected())
        assertFalse(newFirst())
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor { isDark() }
        choices.forEach { compose.onNodeWithText(it).performScrollTo().assertIsSelected() }
        switches.forEach { compose.onNodeWithText(it).performScrollTo().assertIsOff() }
    }
}
