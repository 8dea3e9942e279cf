package com.galdetia.app.data.youtube

/**
 * One video found through the YouTube Data API search call.
 */
data class YouTubeVideoItem(
    val videoId: String,
    val title: String,
    val channelTitle: String,
    val thumbnailUrl: String,
    val description: String
)
