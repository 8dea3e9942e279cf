/*
 * Lists the app's destinations as a sealed hierarchy, so a when over Screen can be exhaustive.
 * Screens without arguments are single objects; screens that need data are data classes carrying
 * it.
 */
package com.galdetia.app.ui.navigation

import com.galdetia.app.data.model.Album
import com.galdetia.app.data.model.MediaItem
import com.galdetia.app.data.youtube.YouTubeVideoItem

sealed class Screen {
    object Collections : Screen()
    object Library : Screen()
    object Search : Screen()
    object YouTubeStream : Screen()
    object StorageInsights : Screen()
    object Settings : Screen()
    object Trash : Screen()
    /**
     * startIndex indexes into mediaList; as data classes, two Viewers with equal lists, index and
     * mode compare equal.
     */
    data class Viewer(val mediaList: List<MediaItem>, val startIndex: Int, val isTrashMode: Boolean = false) : Screen()
    data class Slideshow(val mediaList: List<MediaItem>) : Screen()
    data class AlbumDetail(val album: Album) : Screen()
    data class YouTubePlayer(val video: YouTubeVideoItem) : Screen()
}
