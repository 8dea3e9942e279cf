package com.galdetia.app.data.youtube

data class YouTubeVideoItem(
    val videoId: String, val title: String, val channelTitle: String, val thumbnailUrl: String, val description: String
)
