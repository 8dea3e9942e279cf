// Stand-in for the phone: the short Robolectric launch that registers the MediaStore stand-in on a
// media folder, grants the media permissions, starts MainActivity as the launcher does, prints the
// text on screen and writes a screenshot. Not part of the default test run; see README.md.
package com.galdetia.stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galdetia.app.GalleryApplication
import com.galdetia.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneLaunch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<GalleryApplication>()
        val folder = File(System.getProperty("media.dir", "stubs/media")).absoluteFile
        FakeMediaStore.register(folder)
        System.getProperty("youtube.url")?.let {
            app.getSharedPreferences("youtube_api", 0).edit().putString("base_url", it).commit()
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val count = folder.walkTopDown().count { it.isFile && !it.name.endsWith(".json") }
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.mediaRepository.rawMediaItems.value.size >= count }
        // Coil loads the thumbnails on other threads: give them a moment to land.
        repeat(20) { Thread.sleep(100); ShadowLooper.idleMainLooper(); compose.waitForIdle() }

        println("=== On screen (media folder $folder) ===")
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it") }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("image: $it") }
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File(System.getProperty("screenshot", "target/phone.png")).absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== Screenshot: $png ===")
        }
    }
}
