package com.galdetia.app

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil.Coil
import com.galdetia.app.data.youtube.YouTubeBackupManager
import com.galdetia.stubs.FakeMediaStore
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts MainActivity as the program does, on a media folder that the test fills. */
@RunWith(AndroidJUnit4::class)
abstract class GalleryTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val temp = TemporaryFolder()

    val app: GalleryApplication get() = ApplicationProvider.getApplicationContext()
    val mediaDir: File by lazy { temp.newFolder("media") }
    lateinit var store: FakeMediaStore
    lateinit var scenario: ActivityScenario<MainActivity>
    private var made = 0
    val permissions = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    private val now = System.currentTimeMillis()

    val activity: MainActivity
        get() {
            var found: MainActivity? = null
            scenario.onActivity { found = it }
            return found!!
        }

    @Before
    fun resetSingletons() {
        FakeMediaStore.requestsSupported = true
        IdlingPolicies.setMasterPolicyTimeout(20, TimeUnit.SECONDS)
        // Coil's image loader and the view model factory are process-wide and would keep the first
        // test's application.
        Coil.reset()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // The backup manager is a process-wide object: load it from this test's application.
        YouTubeBackupManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(YouTubeBackupManager, null)
        YouTubeBackupManager.init(app)
    }

    /** A real JPEG; each file made is a second older than the one before, so the newest comes first. */
    fun image(name: String, daysAgo: Int = 0, folder: String? = null): File {
        val dir = folder?.let { File(mediaDir, it).apply { mkdirs() } } ?: mediaDir
        val picture = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = Color(made * 40 % 256, 120, 200); fillRect(0, 0, 40, 30) }
        return File(dir, name).also { ImageIO.write(picture, "jpg", it); age(it, daysAgo) }
    }

    fun video(name: String, durationMs: Long, daysAgo: Int = 0): File = File(mediaDir, name).also {
        it.writeBytes(ByteArray(2048 * (made + 1)))
        File(mediaDir, "$name.json").writeText("""{"durationMs":$durationMs,"width":640,"height":360}""")
        age(it, daysAgo)
    }

    private fun age(file: File, daysAgo: Int) {
        file.setLastModified(now - daysAgo * 86_400_000L - 1000L * made++)
    }

    fun launch(intent: Intent? = null, granted: Boolean = true) {
        if (!::store.isInitialized) store = FakeMediaStore.register(mediaDir)
        if (granted) shadowOf(app).grantPermissions(*permissions)
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        if (granted) waitForScan()
    }

    fun waitForScan() {
        val files = mediaDir.walkTopDown().count { it.isFile && !it.name.endsWith(".json") }
        waitFor { app.mediaRepository.rawMediaItems.value.size == files }
        idle()
    }

    /** Waits for work on other threads, running the main looper meanwhile. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); condition() }

    /** The user accepts the system's delete dialog. */
    fun confirmSystemDelete() {
        idle()
        FakeMediaStore.confirmDeleteRequest(store, activity)
        idle()
    }

    fun idle() {
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
    }
}
