/*
 * Holds the gallery's whole navigation in one composable. Three remembered values (the selected
 * bottom tab, the current screen and the screen to return to) stand in for a navigation stack, and
 * every callback handed to a child screen only reassigns them. Screens with their own branch
 * (viewer, album detail, trash, settings, slideshow, insights, the video stream and player) are
 * drawn full-screen without the bottom bar. Any other screen falls to the tab scaffold, whose body
 * is chosen by the tab rather than by the screen. An effect first turns an externally supplied URI
 * into a viewer screen. Callers set previousScreen before opening a full-screen branch so that its
 * back action knows where to return.
 */
package com.galdetia.app.ui.navigation

import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.components.PhotoViewer
import com.galdetia.app.ui.screens.AlbumDetailScreen
import com.galdetia.app.ui.screens.CollectionsScreen
import com.galdetia.app.ui.screens.LibraryScreen
import com.galdetia.app.ui.screens.SearchScreen
import com.galdetia.app.ui.screens.SettingsScreen
import com.galdetia.app.ui.screens.SlideshowScreen
import com.galdetia.app.ui.screens.StorageInsightsScreen
import com.galdetia.app.ui.screens.TrashScreen
import com.galdetia.app.ui.screens.YouTubePlayerScreen
import com.galdetia.app.ui.screens.YouTubeStreamScreen
import com.galdetia.app.ui.theme.googleBlue
import com.galdetia.app.ui.viewmodel.AlbumViewModel
import com.galdetia.app.ui.viewmodel.MediaViewModel
import com.galdetia.app.ui.viewmodel.SettingsViewModel
import com.galdetia.app.ui.viewmodel.YouTubeViewModel
import com.galdetia.app.util.DefaultAppHelper

/**
 * The viewer and the screens it opens pass any IntentSender from a delete request to
 * onLaunchIntentSender. externalViewUri is opened once in the viewer, after which
 * onExternalViewUriConsumed is called.
 */
@Composable
fun GaldeTiaApp(
    mediaViewModel: MediaViewModel,
    albumViewModel: AlbumViewModel,
    settingsViewModel: SettingsViewModel,
    youTubeViewModel: YouTubeViewModel = viewModel(),
    onLaunchIntentSender: (IntentSender) -> Unit = {},
    externalViewUri: Uri? = null,
    onExternalViewUriConsumed: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Picks the highlighted bottom item and the scaffold body. It can differ from currentScreen
    // while a full-screen branch is open; for example, Settings opened from Photos leaves the tab
    // at PHOTOS.
    var currentTab by remember { mutableStateOf(NavTab.PHOTOS) }
    // Kept with remember, not rememberSaveable, so recreating the activity starts again at Library
    // on the Photos tab.
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Library) }
    // Holds only one level of history and is null until the first navigation, which is why every
    // read of it has a fallback screen.
    var previousScreen by remember { mutableStateOf<Screen?>(null) }
 
    val context = LocalContext.current
    
    // Collected here so the effect below re-runs whenever the sorted list changes.
    val mediaList by mediaViewModel.sortedMedia.collectAsState()

    // Keyed on both the URI and the list. A miss at once builds a one-off item and reports the URI
    // consumed, so a URI read while the list is still empty is shown as an external item even if
    // it would later appear in the list.
    LaunchedEffect(externalViewUri, mediaList) {
        externalViewUri?.let { uri ->
            val targetIndex = mediaList.indexOfFirst { it.uri == uri }
            // A match uses Uri equality and opens the whole sorted list at that position. For
            // example, a hit at index 5 of 100 lets the user swipe to the neighbouring library
            // items.
            if (targetIndex >= 0) {
                // Back from an externally opened item always goes to Library, and the tab is left
                // as it was.
                previousScreen = Screen.Library
                currentScreen = Screen.Viewer(mediaList, targetIndex)
                // Called only after the screen is set, in both branches, so the URI is reported
                // consumed once it is on screen.
                onExternalViewUriConsumed()
            } else {
                // The type the URI's provider gives decides. Without one, any URI whose text
                // contains "video" in any case is treated as video/mp4, everything else as image/jpeg.
                val resolvedType = context.contentResolver.getType(uri)
                val isVideo = resolvedType?.startsWith("video/") ?: uri.toString().contains("video", ignoreCase = true)
                // The "Photo" fallback name is also used for videos.
                val fileName = DefaultAppHelper.getFileNameFromUri(context, uri) ?: "Photo"
                // Builds a one-off item for a URI not in the sorted list. The id is the negated
                // clock in milliseconds, so it is negative. dateTaken stays in milliseconds
                // while dateModified is divided into seconds, e.g. 1_700_000_000_123 ms gives
                // 1_700_000_000. Size and dimensions are zero because nothing is read from the
                // file.
                val externalItem = MediaItem(
                    id = -System.currentTimeMillis(),
                    uri = uri,
                    displayName = fileName,
                    dateModified = System.currentTimeMillis() / 1000,
                    dateTaken = System.currentTimeMillis(),
                    size = 0L,
                    mimeType = resolvedType ?: if (isVideo) "video/mp4" else "image/jpeg",
                    width = 0,
                    height = 0,
                    durationMs = 0L,
                    isVideo = isVideo
                )
                // The viewer gets a one-item list, so deleting that item closes the viewer.
                previousScreen = Screen.Library
                currentScreen = Screen.Viewer(listOf(externalItem), 0)
                onExternalViewUriConsumed()
            }
        }
    }

    // Binding the screen here lets the branches use its smart-cast fields. The lambdas below
    // capture this value from the current composition.
    when (val screen = currentScreen) {
        is Screen.Viewer -> {
            // Favourites are collected only while the viewer is shown, so other branches do not
            // observe them.
            val favoriteIds by mediaViewModel.favoriteIds.collectAsState()
            // Does the same as onBack, so system back and the viewer's own back button return to
            // the same place.
            BackHandler { currentScreen = previousScreen ?: Screen.Library }
            // For deletes and restores, the viewer closes only when the list it was opened with
            // had at most one item. Otherwise it stays open on screen.mediaList, the list captured
            // when the viewer was opened, which this branch does not refresh.
            PhotoViewer(
                mediaList = screen.mediaList,
                initialIndex = screen.startIndex,
                onBack = { currentScreen = previousScreen ?: Screen.Library },
                onFavorite = { media ->
                    mediaViewModel.toggleFavorite(media)
                },
                onDelete = { media ->
                    mediaViewModel.deleteMediaFromDevice(listOf(media)) { intentSender ->
                        onLaunchIntentSender(intentSender)
                    }
                    if (screen.mediaList.size <= 1) {
                        currentScreen = previousScreen ?: Screen.Library
                    }
                },
                onShare = { media ->
                    val send = Intent(Intent.ACTION_SEND).setType(media.mimeType)
                        .putExtra(Intent.EXTRA_STREAM, media.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, "Share"))
                },
                isTrashMode = screen.isTrashMode,
                favoriteIds = favoriteIds,
                onRestore = { media ->
                    mediaViewModel.restoreFromTrash(listOf(media))
                    if (screen.mediaList.size <= 1) {
                        // In trash mode the fallback is Collections, not Library. Normally
                        // previousScreen is Trash here, so the fallback applies only when it is
                        // null.
                        currentScreen = previousScreen ?: Screen.Collections
                    }
                },
                onDeleteForever = { media ->
                    mediaViewModel.deleteMediaFromDevice(listOf(media)) { intentSender ->
                        onLaunchIntentSender(intentSender)
                    }
                    if (screen.mediaList.size <= 1) {
                        currentScreen = previousScreen ?: Screen.Collections
                    }
                }
            )
        }
        is Screen.AlbumDetail -> {
            // Back uses a fixed target instead of previousScreen. Opening a photo from the album
            // overwrites previousScreen with the album itself, so using previousScreen here would
            // loop back to the album.
            BackHandler { currentScreen = Screen.Collections }
            AlbumDetailScreen(
                album = screen.album,
                mediaViewModel = mediaViewModel,
                albumViewModel = albumViewModel,
                onBack = { currentScreen = Screen.Collections },
                onViewPhoto = { list, index -> 
                    previousScreen = screen
                    currentScreen = Screen.Viewer(list, index) 
                },
                onLaunchIntentSender = onLaunchIntentSender
            )
        }
        is Screen.Trash -> {
            // Same fixed target as album detail, because viewing a trashed item sets
            // previousScreen to Trash.
            BackHandler { currentScreen = Screen.Collections }
            TrashScreen(
                mediaViewModel = mediaViewModel,
                onBack = { currentScreen = Screen.Collections },
                onViewPhoto = { list, index ->
                    previousScreen = Screen.Trash
                    currentScreen = Screen.Viewer(list, index, isTrashMode = true)
                },
                onLaunchIntentSender = onLaunchIntentSender
            )
        }
        is Screen.Settings -> {
            // In the code shown, Settings is opened only from Library, which sets previousScreen
            // beforehand.
            BackHandler { currentScreen = previousScreen ?: Screen.Library }
            SettingsScreen(
                settingsViewModel = settingsViewModel,
                onBack = { currentScreen = previousScreen ?: Screen.Library }
            )
        }
        is Screen.Slideshow -> {
            // Slideshow plays the list it was given when opened, and back returns to
            // previousScreen.
            BackHandler { currentScreen = previousScreen ?: Screen.Library }
            SlideshowScreen(
                mediaList = screen.mediaList,
                onBack = { currentScreen = previousScreen ?: Screen.Library }
            )
        }
        is Screen.StorageInsights -> {
            // The viewer opened from here overwrites previousScreen, so back returns to the root of
            // the tab that Insights was opened from.
            BackHandler { currentScreen = if (currentTab == NavTab.LIBRARY) Screen.Collections else Screen.Library }
            // Photos opened from here set previousScreen to this Insights screen, so back from the
            // viewer returns to Insights.
            StorageInsightsScreen(
                mediaViewModel = mediaViewModel,
                onBack = { currentScreen = if (currentTab == NavTab.LIBRARY) Screen.Collections else Screen.Library },
                onViewPhoto = { list, index ->
                    previousScreen = screen
                    currentScreen = Screen.Viewer(list, index)
                }
            )
        }
        is Screen.YouTubeStream -> {
            // Opening the stream switches the tab to YOUTUBE, so back resets the tab to PHOTOS
            // along with the screen, and the bar then shows the Photos root.
            BackHandler { currentTab = NavTab.PHOTOS; currentScreen = Screen.Library }
            YouTubeStreamScreen(
                youTubeViewModel = youTubeViewModel,
                onBack = { currentTab = NavTab.PHOTOS; currentScreen = Screen.Library },
                onViewVideo = { video ->
                    previousScreen = Screen.YouTubeStream
                    currentScreen = Screen.YouTubePlayer(video)
                }
            )
        }
        is Screen.YouTubePlayer -> {
            // When the player is opened from the stream, previousScreen is YouTubeStream, and back
            // returns there.
            BackHandler { currentScreen = previousScreen ?: Screen.YouTubeStream }
            // Swiping to the next video replaces the player screen but leaves previousScreen
            // alone. After three swipes, back still goes straight to the stream rather than to the
            // earlier videos.
            YouTubePlayerScreen(
                video = screen.video,
                youTubeViewModel = youTubeViewModel,
                onBack = { currentScreen = previousScreen ?: Screen.YouTubeStream },
                onSwipeToNext = { nextVideo ->
                    currentScreen = Screen.YouTubePlayer(nextVideo)
                }
            )
        }
        else -> {
            // Main content with bottom navigation bar
            val isSelectionMode by mediaViewModel.isSelectionMode.collectAsState()
            // Clearing the selection takes precedence over leaving the tab. On Photos with no
            // selection, no handler is registered, so back falls through to the activity's default
            // handling.
            if (isSelectionMode) {
                BackHandler { mediaViewModel.clearSelection() }
            } else if (currentTab != NavTab.PHOTOS) {
                BackHandler {
                    currentTab = NavTab.PHOTOS
                    currentScreen = Screen.Library
                }
            }
            // Only the bottom inset from the scaffold is applied below, so the top edge is left to
            // the tab screens.
            Scaffold(
                modifier = modifier.fillMaxSize(),
                bottomBar = {
                    if (!isSelectionMode) {
                        // The bar is hidden in selection mode, so the user cannot switch tabs with
                        // items selected.
                        NavigationBar(
                            containerColor = MaterialTheme.colorScheme.surface,
                            tonalElevation = 3.dp
                        ) {
                            // The order of the enum entries sets the order of the items in the
                            // bar.
                            NavTab.values().forEach { tab ->
                                val isSelected = currentTab == tab

                                NavigationBarItem(
                                    selected = isSelected,
                                    onClick = {
                                        // Always navigate to the root screen when tapping a tab
                                        currentTab = tab
                                        currentScreen = when (tab) {
                                            // Each tab goes to its root screen. YouTubeStream has
                                            // its own full-screen branch above, so choosing that
                                            // tab replaces the scaffold and its bar.
                                            NavTab.PHOTOS     -> Screen.Library
                                            NavTab.SEARCH     -> Screen.Search
                                            NavTab.LIBRARY    -> Screen.Collections
                                            NavTab.YOUTUBE    -> Screen.YouTubeStream
                                        }
                                    },
                                    icon = {
                                        Icon(
                                            imageVector = if (isSelected) tab.selectedIcon else tab.unselectedIcon,
                                            contentDescription = tab.title
                                        )
                                    },
                                    label = {
                                        Text(
                                            text = tab.title,
                                            fontSize = 11.sp,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                        )
                                    },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = googleBlue,
                                        selectedTextColor = googleBlue,
                                        indicatorColor = googleBlue.copy(alpha = 0.14f),
                                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                )
                            }
                        }
                    }
                },
                containerColor = MaterialTheme.colorScheme.background
            ) { scaffoldPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = scaffoldPadding.calculateBottomPadding())
                ) {
                    // The body follows the tab, not currentScreen, because every screen reaching
                    // this branch is a tab root.
                    when (currentTab) {
                        NavTab.PHOTOS -> {
                            // Going to search or YouTube from here changes the tab as well as the
                            // screen, so the bar highlights the new tab. Settings, slideshow and
                            // insights record Library as the place to return to.
                            LibraryScreen(
                                mediaViewModel = mediaViewModel,
                                albumViewModel = albumViewModel,
                                onViewPhoto = { list, index ->
                                    previousScreen = Screen.Library
                                    currentScreen = Screen.Viewer(list, index)
                                },
                                onNavigateToSearch = {
                                    currentTab = NavTab.SEARCH
                                    currentScreen = Screen.Search
                                },
                                onNavigateToSettings = {
                                    previousScreen = Screen.Library
                                    currentScreen = Screen.Settings
                                },
                                onNavigateToSlideshow = { list ->
                                    previousScreen = Screen.Library
                                    currentScreen = Screen.Slideshow(list)
                                },
                                onNavigateToInsights = {
                                    previousScreen = Screen.Library
                                    currentScreen = Screen.StorageInsights
                                },
                                onLaunchIntentSender = onLaunchIntentSender,
                                onNavigateToYouTube = {
                                    currentTab = NavTab.YOUTUBE
                                    currentScreen = Screen.YouTubeStream
                                }
                            )
                        }
                        // The query is set on the shared view model before the stream screen is
                        // composed, so the stream opens with the query already applied.
                        NavTab.SEARCH -> {
                            SearchScreen(
                                mediaViewModel = mediaViewModel,
                                onViewPhoto = { list, index ->
                                    previousScreen = Screen.Search
                                    currentScreen = Screen.Viewer(list, index)
                                },
                                onNavigateToYouTube = { query ->
                                    currentTab = NavTab.YOUTUBE
                                    youTubeViewModel.setSearchQuery(query)
                                    currentScreen = Screen.YouTubeStream
                                }
                            )
                        }
                        // Album, trash and insights record Collections as the return point. Album
                        // detail and trash also hard-code Collections for their own back action.
                        NavTab.LIBRARY -> {
                            CollectionsScreen(
                                albumViewModel = albumViewModel,
                                onNavigateToAlbum = { album ->
                                    previousScreen = Screen.Collections
                                    currentScreen = Screen.AlbumDetail(album)
                                },
                                onNavigateToTrash = { 
                                    previousScreen = Screen.Collections
                                    currentScreen = Screen.Trash 
                                },
                                onNavigateToYouTube = {
                                    currentTab = NavTab.YOUTUBE
                                    currentScreen = Screen.YouTubeStream
                                },
                                onNavigateToInsights = {
                                    previousScreen = Screen.Collections
                                    currentScreen = Screen.StorageInsights
                                }
                            )
                        }
                        // This body is shown only when the tab is YOUTUBE while the screen is a
                        // tab root. Its callbacks match those of the full-screen YouTubeStream
                        // branch.
                        NavTab.YOUTUBE -> {
                            YouTubeStreamScreen(
                                youTubeViewModel = youTubeViewModel,
                                onBack = { currentTab = NavTab.PHOTOS; currentScreen = Screen.Library },
                                onViewVideo = { video ->
                                    previousScreen = Screen.YouTubeStream
                                    currentScreen = Screen.YouTubePlayer(video)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
