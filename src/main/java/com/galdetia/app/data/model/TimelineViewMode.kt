/*
 * Four timeline granularities, each paired with a human-readable label string.
 */
package com.galdetia.app.data.model

enum class TimelineViewMode(val label: String) {
    YEARS("Years"),
    MONTHS("Months"),
    DAYS("Days"),
    ALL_PHOTOS("All Photos")
}
