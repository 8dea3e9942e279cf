/*
 * Search filter choices, each with the label text shown for it.
 */
package com.galdetia.app.ui.viewmodel

enum class SearchFilter(val label: String) {
    ALL("All"),
    PHOTOS("Photos"),
    VIDEOS("Videos"),
    FAVORITES("Favorites"),
    SCREENSHOTS("Screenshots")
}
