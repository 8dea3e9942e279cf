/*
 * Builds the library page from two view-model flows, smart collections and user albums, each drawn
 * as a tappable row with cover, name and count. Fixed rows for storage insights and YouTube
 * follow. Navigation goes back through the callbacks, and the trash collection uses its own
 * callback. Four remembered values drive the overlays: creating, the album whose menu is open, and
 * the albums being renamed or deleted. Menu items move an album from menuFor into renaming or
 * deleting, and the dialogs at the end call the view model and then reset that value.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galdetia.app.data.model.Album
import com.galdetia.app.data.model.AlbumType
import com.galdetia.app.ui.viewmodel.AlbumViewModel

/**
 * Library tab: smart collections, user albums (long press for rename / delete) and entries to
 * storage insights and YouTube.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionsScreen(
    albumViewModel: AlbumViewModel,
    onNavigateToAlbum: (Album) -> Unit,
    onNavigateToTrash: () -> Unit,
    onNavigateToYouTube: () -> Unit,
    onNavigateToInsights: () -> Unit
) {
    val smartCollections by albumViewModel.smartCollections.collectAsState()
    val userAlbums by albumViewModel.userAlbums.collectAsState()
    var creating by remember { mutableStateOf(false) }
    // The album whose long-press menu is open; null closes every menu.
    var menuFor by remember { mutableStateOf<Album?>(null) }
    // Non-null while the rename dialog for that album is open; the dialog starts from the album's
    // current name.
    var renaming by remember { mutableStateOf<Album?>(null) }
    var deleting by remember { mutableStateOf<Album?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Library", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = { creating = true }) { Icon(Icons.Filled.Add, "New album") }
                }
            )
        },
        // The bottom inset is already taken by the navigation bar around this screen.
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SectionTitle("Collections")
            // The trash collection opens its own screen; every other smart collection opens the
            // album detail.
            smartCollections.forEach { album ->
                AlbumRow(album, onClick = {
                    if (album.albumType == AlbumType.TRASH) onNavigateToTrash() else onNavigateToAlbum(album)
                })
            }
            SectionTitle("Albums")
            // Only the Albums section gets an empty notice; the More entries follow in either
            // case.
            if (userAlbums.isEmpty()) {
                Text(
                    "No albums yet",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            userAlbums.forEach { album ->
                Box {
                    // Only user albums accept a long press. The menu shares the row's Box, so it
                    // opens anchored at that row.
                    AlbumRow(album, onClick = { onNavigateToAlbum(album) }, onLongClick = { menuFor = album })
                    // Compared by id, so the menu stays open even if the list emits a new Album
                    // object with the same id.
                    DropdownMenu(expanded = menuFor?.id == album.id, onDismissRequest = { menuFor = null }) {
                        // menuFor is cleared in the same click, so the menu closes as the dialog
                        // opens.
                        DropdownMenuItem(text = { Text("Rename") }, onClick = { renaming = album; menuFor = null })
                        DropdownMenuItem(text = { Text("Delete album") }, onClick = { deleting = album; menuFor = null })
                    }
                }
            }
            SectionTitle("More")
            EntryRow(Icons.Filled.Storage, "Storage insights", onNavigateToInsights)
            EntryRow(Icons.Filled.PlayCircle, "YouTube videos", onNavigateToYouTube)
        }
    }

    if (creating) {
        // Starts from an empty name; the name that arrives here has already been trimmed by the
        // dialog.
        AlbumNameDialog("New album", "", "Create", onDismiss = { creating = false }) { name ->
            albumViewModel.createAlbum(name)
            creating = false
        }
    }
    // Shown while renaming is set; both Save and dismissal clear it, and Save passes the album id
    // with the new name.
    renaming?.let { album ->
        AlbumNameDialog("Rename album", album.name, "Save", onDismiss = { renaming = null }) { name ->
            albumViewModel.renameAlbum(album.id, name)
            renaming = null
        }
    }
    // Confirm calls deleteAlbum with the id and closes the dialog in the same click; Cancel and
    // dismissal only close it.
    deleting?.let { album ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete album?") },
            text = { Text("\"${album.name}\" will be removed. Its photos stay on the device.") },
            confirmButton = {
                TextButton(onClick = { albumViewModel.deleteAlbum(album.id); deleting = null }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } }
        )
    }
}

/**
 * A bold heading in the primary colour, with top padding to separate it from the section above.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

// One album line: cover (or a placeholder icon when the album has none), name and item count.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AlbumRow(album: Album, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    // When onLongClick is null, as for smart collections, combinedClickable handles plain taps
    // only.
    Row(
        modifier = Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One modifier shared by the image and the placeholder, so both are 56 dp squares with 8
        // dp rounded corners.
        val coverModifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))
        if (album.coverUri != null) {
            AsyncImage(
                model = album.coverUri,
                contentDescription = "${album.name} cover",
                modifier = coverModifier,
                contentScale = ContentScale.Crop
            )
        } else {
            Box(coverModifier.background(MaterialTheme.colorScheme.surfaceVariant), Alignment.Center) {
                Icon(Icons.Filled.PhotoLibrary, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Column(Modifier.padding(start = 16.dp)) {
            Text(album.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(
                "${album.itemCount} items",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * A full-width tappable row with a primary-tinted icon. The icon has no content description
 * because the label beside it names the entry.
 */
@Composable
private fun EntryRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

// Name dialog for creating and renaming; the confirm button stays disabled for a blank name.
@Composable
private fun AlbumNameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Remembered without a key, so initial is read only when the dialog enters composition and
    // later changes don't reset the typed text.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Album name") }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
