package com.galdetia.app.data.model

/**
 * TimelineGroup — a group header + list of items for the timeline screen.
 */
data class TimelineGroup(
    val key: String,
    val title: String,
    val subtitle: String? = null,
    val items: List<MediaItem>
)
