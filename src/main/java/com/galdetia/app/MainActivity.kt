/*
 * Hosts the whole Compose UI and connects it to three view models owned by the activity. On start
 * it records any ACTION_VIEW uri. If every media permission is already granted it refreshes the
 * media at once; otherwise it asks for the permissions and refreshes once at least one is granted.
 * The theme follows the settings view model's flows. The UI gets two callbacks: one launches the
 * system delete confirmation, whose acceptance tells the media view model to finish the deletion;
 * the other clears the pending external uri after the viewer has opened it.
 */
package com.galdetia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.galdetia.app.ui.navigation.GaldeTiaApp
import com.galdetia.app.ui.theme.GaldeTiaTheme
import com.galdetia.app.ui.viewmodel.AlbumViewModel
import com.galdetia.app.ui.viewmodel.MediaViewModel
import com.galdetia.app.ui.viewmodel.SettingsViewModel

class MainActivity : ComponentActivity() {
    /**
     * Created through viewModels(), so these instances survive configuration changes and are the
     * same ones the launcher callbacks below reach.
     */
    val mediaViewModel: MediaViewModel by viewModels()
    val albumViewModel: AlbumViewModel by viewModels()
    val settingsViewModel: SettingsViewModel by viewModels()

    // The uri of an ACTION_VIEW intent, until the viewer has taken it.
    private val externalViewUri = mutableStateOf<Uri?>(null)

    /**
     * From TIRAMISU on, Android splits media access into separate image and video read
     * permissions; older releases use the single external-storage read permission.
     */
    private val mediaPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Registered in a field initializer, so it exists before the activity starts, as the activity
     * result API requires.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results.values.any { it }) mediaViewModel.refresh()
        }

    // The system's delete confirmation; the items go only when the user accepts.
    private val deleteRequestLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) mediaViewModel.onSystemDeletionConfirmed()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeViewUri(intent)
        // If any permission is missing, the whole set is requested, and the callback refreshes on
        // the first grant among them; for example, videos granted but images denied still triggers
        // a refresh.
        if (mediaPermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            mediaViewModel.refresh()
        } else {
            permissionLauncher.launch(mediaPermissions)
        }
        setContent {
            val themeMode by settingsViewModel.themeMode.collectAsState()
            val dynamicColor by settingsViewModel.dynamicColor.collectAsState()
            GaldeTiaTheme(themeMode = themeMode, dynamicColor = dynamicColor) {
                GaldeTiaApp(
                    mediaViewModel = mediaViewModel,
                    albumViewModel = albumViewModel,
                    settingsViewModel = settingsViewModel,
                    onLaunchIntentSender = { sender ->
                        deleteRequestLauncher.launch(IntentSenderRequest.Builder(sender).build())
                    },
                    externalViewUri = externalViewUri.value,
                    onExternalViewUriConsumed = { externalViewUri.value = null }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeViewUri(intent)
    }

    /**
     * A non-view intent, or one without data, leaves any uri already waiting in place.
     */
    private fun takeViewUri(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) intent.data?.let { externalViewUri.value = it }
    }
}
