/*
 * Two sort directions, each carrying a human-readable label string.
 */
package com.galdetia.app.data.model

enum class SortOrder(val label: String) {
    NEWEST_FIRST("Newest first"),
    OLDEST_FIRST("Oldest first")
}
