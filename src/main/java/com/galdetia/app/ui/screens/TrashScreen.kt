/*
 * Shows the trashed media from the view model as a grid whose top bar switches between a normal
 * mode and a selection mode. The selection is kept in two remembered states, the selected ids and
 * a mode flag. These states go, with the collected flows, into the grid's item content, and the
 * top bar reads them to restore or permanently delete the chosen items through the view model.
 * Emptying the whole trash first needs a confirmation dialog. Both permanent-delete paths get
 * onLaunchIntentSender, the caller's callback for launching an IntentSender.
 */
package com.galdetia.app.ui.screens

import android.content.IntentSender
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.viewmodel.MediaViewModel

/**
 * Recently deleted items. A tap opens the viewer in trash mode, a long press starts a selection
 * that can be restored or deleted forever.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrashScreen(
    mediaViewModel: MediaViewModel,
    onBack: () -> Unit,
    onViewPhoto: (List<MediaItem>, Int) -> Unit,
    onLaunchIntentSender: (IntentSender) -> Unit
) {
    // These stay as State objects rather than delegated values, because they are handed on as
    // State to the grid's item content further down; gridColumns is only read here, so it is
    // delegated.
    val trashedState = mediaViewModel.trashedMedia.collectAsState()
    val showVideoDurationState = mediaViewModel.showVideoDuration.collectAsState()
    val gridColumns by mediaViewModel.gridColumns.collectAsState()
    // The selection lives only in this composition and is not kept by the view model; both states
    // are reset together by clearSelection.
    val selectedIdsState = remember { mutableStateOf(emptySet<Long>()) }
    val isSelectionModeState = remember { mutableStateOf(false) }
    // Only decides whether the empty-trash dialog is shown.
    var confirmEmpty by remember { mutableStateOf(false) }
    val list = trashedState.value
    val selecting = isSelectionModeState.value

    fun clearSelection() {
        selectedIdsState.value = emptySet()
        isSelectionModeState.value = false
    }
    // Deselecting the last item, or its leaving the trash, ends selection mode.
    LaunchedEffect(selectedIdsState.value, list) {
        // An empty set also passes the none check, so selection mode stays on only while at least
        // one selected id is still in the list. For example, with {5, 7} selected and only 7 still
        // in the trash, the mode stays on. Once both have been restored elsewhere, it ends.
        if (selectedIdsState.value.none { id -> list.any { it.id == id } }) clearSelection()
    }
    // While selecting, Back clears the selection instead of leaving the screen; otherwise the back
    // press goes to the next handler.
    BackHandler(enabled = selecting) { clearSelection() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (selecting) "${selectedIdsState.value.size} selected" else "Trash") },
                navigationIcon = {
                    if (selecting) {
                        IconButton(onClick = { clearSelection() }) { Icon(Icons.Filled.Close, "Clear selection") }
                    } else {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    }
                },
                actions = {
                    if (selecting) {
                        // Ids are matched against the current list, so items that have already
                        // left the trash are not passed to the view model.
                        val selected = list.filter { it.id in selectedIdsState.value }
                        // The selection is cleared right after each call, without waiting for the
                        // view model to finish.
                        IconButton(onClick = {
                            mediaViewModel.restoreFromTrash(selected)
                            clearSelection()
                        }) { Icon(Icons.Filled.Restore, "Restore") }
                        // The callback is passed through so the view model can launch a system
                        // delete request if it needs one.
                        IconButton(onClick = {
                            mediaViewModel.permanentlyDelete(selected, onLaunchIntentSender)
                            clearSelection()
                        }) { Icon(Icons.Filled.DeleteForever, "Delete forever") }
                    } else if (list.isNotEmpty()) {
                        // Shown only outside selection mode and when something is in the trash; it
                        // opens the confirmation dialog instead of deleting.
                        IconButton(onClick = { confirmEmpty = true }) { Icon(Icons.Filled.DeleteSweep, "Empty trash") }
                    }
                }
            )
        }
    ) { padding ->
        if (list.isEmpty()) {
            // Shown in place of the grid whenever the trashed list is empty.
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("Trash is empty", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // The column count is the view model's gridColumns setting, and a change to it
            // recomposes the grid.
            LazyVerticalGrid(
                columns = GridCells.Fixed(gridColumns),
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(2.dp)
            ) {
                // The key lambda maps each item to its id, so cells keep their identity when items
                // leave the list, and the span lambda gives every item one cell.
                items(
                    count = list.size,
                    key = TrashItemKeyLambda({ _, item -> item.id }, list),
                    span = TrashItemSpanLambda({ _, _ -> GridItemSpan(1) }, list),
                    contentType = TrashItemContentTypeLambda(list),
                    itemContent = TrashItemContent(
                        list, onViewPhoto, trashedState, selectedIdsState, isSelectionModeState, showVideoDurationState
                    )
                )
            }
        }
    }

    if (confirmEmpty) {
        // The count in the text is list.size at the time of composition. Confirming calls
        // emptyTrash and closes the dialog; Cancel or an outside dismiss only closes it.
        AlertDialog(
            onDismissRequest = { confirmEmpty = false },
            title = { Text("Empty trash?") },
            text = { Text("All ${list.size} items will be deleted from the device forever.") },
            confirmButton = {
                TextButton(onClick = {
                    mediaViewModel.emptyTrash(onLaunchIntentSender)
                    confirmEmpty = false
                }) { Text("Empty") }
            },
            dismissButton = { TextButton(onClick = { confirmEmpty = false }) { Text("Cancel") } }
        )
    }
}
