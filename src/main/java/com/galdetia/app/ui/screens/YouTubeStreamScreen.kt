/*
 * Searches YouTube through YouTubeViewModel and lists the results. The text field holds a local
 * draft, which reaches the view model only on the keyboard's search action or the trailing icon.
 * The loading flag, error message and results that the view model exposes decide what appears
 * under the field. A tap on a row passes that video to onViewVideo.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galdetia.app.data.youtube.YouTubeVideoItem
import com.galdetia.app.ui.viewmodel.YouTubeViewModel

/**
 * Searches YouTube videos and lists them; a tap on a result opens the player.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YouTubeStreamScreen(
    youTubeViewModel: YouTubeViewModel,
    onBack: () -> Unit,
    onViewVideo: (YouTubeVideoItem) -> Unit
) {
    // All four are read from view-model flows, so a search started here or on another screen shows
    // up the same way.
    val query by youTubeViewModel.searchQuery.collectAsState()
    val videos by youTubeViewModel.videos.collectAsState()
    val isLoading by youTubeViewModel.isLoading.collectAsState()
    val errorMessage by youTubeViewModel.errorMessage.collectAsState()
    // The field restarts from the view model's query when that changes (e.g. handed from Search).
    var text by remember(query) { mutableStateOf(query) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("YouTube") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Typing changes only the local text. Searching sends that text, and setSearchQuery's
            // new query then re-keys the remembered draft to the same value.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Search YouTube") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { youTubeViewModel.setSearchQuery(text) }),
                trailingIcon = {
                    IconButton(onClick = { youTubeViewModel.setSearchQuery(text) }) {
                        Icon(Icons.Default.Search, "Search YouTube")
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            )
            // Loading comes before the error and the error comes before the list, so earlier
            // results are hidden while a new search runs. An empty result with no error shows an
            // empty list.
            when {
                isLoading -> CircularProgressIndicator(
                    Modifier.padding(24.dp).align(Alignment.CenterHorizontally)
                )
                // errorMessage is a delegated property and cannot be smart-cast after the null
                // check, so orEmpty gives the String that Text needs.
                errorMessage != null -> Text(
                    errorMessage.orEmpty(),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows have no key, so they are identified by position in the list.
                    items(videos) { video ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onViewVideo(video) }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 120 by 68 dp is about a 16:9 frame; the thumbnail has no content
                            // description because the title is next to it.
                            AsyncImage(video.thumbnailUrl, null, Modifier.size(120.dp, 68.dp))
                            Spacer(Modifier.width(12.dp))
                            // The weight lets the text column take the width left after the
                            // thumbnail and spacer.
                            Column(Modifier.weight(1f)) {
                                Text(video.title, maxLines = 2)
                                Text(video.channelTitle, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}
