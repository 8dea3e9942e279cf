/*
 * Plays one video by loading its YouTube embed page into a WebView, with the channel name and
 * description below. Both the top-bar button and a leftward swipe ask the view model for the
 * following video and hand any result to onSwipeToNext. The WebView is created once per
 * composition and reloads only when the embed address changes. It is destroyed when the view is
 * released.
 */
package com.galdetia.app.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.galdetia.app.data.youtube.YouTubeVideoItem
import com.galdetia.app.ui.viewmodel.YouTubeViewModel

/**
 * Plays a video through YouTube's embed page; a leftward swipe or "Next video" opens the next one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YouTubePlayerScreen(
    video: YouTubeVideoItem,
    youTubeViewModel: YouTubeViewModel,
    onBack: () -> Unit,
    onSwipeToNext: (YouTubeVideoItem) -> Unit
) {
    // Nothing happens on the last video of the list.
    val goToNext = { youTubeViewModel.nextVideo(video)?.let(onSwipeToNext); Unit }
    // This address is also compared with the WebView's tag, so it decides when a reload happens.
    val embedUrl = "https://www.youtube.com/embed/${video.videoId}"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(video.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    IconButton(onClick = goToNext) {
                        Icon(Icons.Default.SkipNext, "Next video")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding)
                .pointerInput(video.videoId) {
                    // A leftward drag of more than 100dp in total goes to the next video.
                    var dragged = 0f
                    // pointerInput is keyed on the video id, so each new video restarts detection
                    // with its own counter. Rightward movement adds positive amounts and cancels
                    // out leftward movement. At a density of 2 the threshold is -200 px: drags of
                    // -80 and -150 add up to -230, which goes to the next video.
                    detectHorizontalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = { if (dragged < -100.dp.toPx()) goToNext() }
                    ) { _, dragAmount -> dragged += dragAmount }
                }
        ) {
            // Only the update block depends on the current video; the factory runs once for the
            // view.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // The embed page's player needs JavaScript to run.
                        settings.javaScriptEnabled = true
                        // With a WebViewClient set, links the page follows load inside this
                        // WebView instead of being handed to another app.
                        webViewClient = WebViewClient()
                    }
                },
                // The tag holds the loaded address, so recompositions do not reload the page.
                update = { webView ->
                    if (webView.tag != embedUrl) {
                        // The tag is set before loading, so an update arriving during the load
                        // does not start it again.
                        webView.tag = embedUrl
                        webView.loadUrl(embedUrl)
                    }
                },
                onRelease = { it.destroy() },
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            )
            // The title is shown in the top bar.
            Text(video.channelTitle, Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall)
            // The full description is shown with no line limit.
            Text(video.description, Modifier.padding(horizontal = 16.dp))
        }
    }
}
