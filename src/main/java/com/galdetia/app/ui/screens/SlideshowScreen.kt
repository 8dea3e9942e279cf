/*
 * Steps through mediaList on a timer. A LaunchedEffect loop waits interval seconds and advances
 * index, and the buttons move index by hand or flip playing. The index wraps in both directions
 * modulo count. An empty list leaves the screen black, with no counter and no timer. The effect is
 * keyed on playing, interval and count, so a change to any of them cancels the current wait and
 * starts a new one.
 */
package com.galdetia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.ui.viewmodel.SettingsViewModel
import kotlinx.coroutines.delay

/**
 * Shows mediaList full screen, advancing at the Settings interval and wrapping at the end.
 */
@Composable
fun SlideshowScreen(mediaList: List<MediaItem>, onBack: () -> Unit) {
    // The activity-scoped instance, so the interval is the one Settings stored.
    val interval by viewModel<SettingsViewModel>().slideshowInterval.collectAsState()
    // Not keyed on mediaList: a new list keeps the old index, and getOrNull below draws nothing if
    // that index is past the end.
    var index by remember { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf(true) }
    val count = mediaList.size

    LaunchedEffect(playing, interval, count) {
        while (playing && count > 0) {
            // Converts seconds to milliseconds, so an interval of 4 waits 4000 ms.
            delay(interval * 1000L)
            // Wraps to the first item: with 5 items, index 4 becomes 0.
            index = (index + 1) % count
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        mediaList.getOrNull(index)?.let { item ->
            AsyncImage(
                model = item.uri,
                contentDescription = item.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
            ComposableSingletonsSlideshowScreenKt.exitSlideshowIcon()
        }
        if (count > 0) {
            Text(
                "${index + 1} / $count",
                modifier = Modifier.align(Alignment.TopEnd).padding(20.dp),
                color = Color.White
            )
        }
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Adding count keeps the left side non-negative, since Kotlin's % keeps the sign of
            // the dividend: index 0 of 5 gives (0 - 1 + 5) % 5 = 4. Manual steps don't restart the
            // timer, because index is not an effect key.
            IconButton(onClick = { if (count > 0) index = (index - 1 + count) % count }) {
                ComposableSingletonsSlideshowScreenKt.previousIcon()
            }
            IconButton(onClick = { playing = !playing }) {
                Icon(
                    if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (playing) "Pause" else "Play",
                    tint = Color.White
                )
            }
            IconButton(onClick = { if (count > 0) index = (index + 1) % count }) {
                ComposableSingletonsSlideshowScreenKt.nextIcon()
            }
        }
    }
}
