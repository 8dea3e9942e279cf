/*
 * Defines the four bottom navigation tabs, each with a label, a filled icon for when it is
 * selected and an outlined icon otherwise. Their order here is the order of entries and ordinal.
 */
package com.galdetia.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CollectionsBookmark as OutlinedCollectionsBookmark
import androidx.compose.material.icons.outlined.Photo as OutlinedPhoto
import androidx.compose.material.icons.outlined.PlayCircle as OutlinedPlayCircle
import androidx.compose.material.icons.outlined.Search as OutlinedSearch
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Filled and outlined icons share simple names, so the outlined ones are imported under aliases
 * and used as Icons.Outlined.OutlinedX.
 */
enum class NavTab(val title: String, val selectedIcon: ImageVector, val unselectedIcon: ImageVector) {
    PHOTOS("Photos", Icons.Filled.Photo, Icons.Outlined.OutlinedPhoto),
    SEARCH("Search", Icons.Filled.Search, Icons.Outlined.OutlinedSearch),
    LIBRARY("Library", Icons.Filled.CollectionsBookmark, Icons.Outlined.OutlinedCollectionsBookmark),
    YOUTUBE("YouTube", Icons.Filled.PlayCircle, Icons.Outlined.OutlinedPlayCircle)
}
