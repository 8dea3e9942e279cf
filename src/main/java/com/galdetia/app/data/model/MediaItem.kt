/*
 * Holds one photo or video's metadata and derives display strings from it. Every date string
 * builds on effectiveDateMs. It uses dateTaken, which is in milliseconds, when that is positive.
 * Otherwise it falls back to dateModified, which is in seconds, multiplied by 1000. Each derived
 * value is a getter, so it is recomputed on every access with a new formatter.
 */
package com.galdetia.app.data.model

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * MediaItem — the central data model for a single photo or video.
 */
data class MediaItem(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val dateTaken: Long,         // epoch ms
    val dateModified: Long,      // epoch seconds
    val mimeType: String,
    val size: Long,              // bytes
    val width: Int,
    val height: Int,
    val durationMs: Long = 0L,
    val isVideo: Boolean = false,
    val bucketId: String? = null,
    val bucketName: String? = null,
    val isFavorite: Boolean = false,
    val path: String? = null
) {
    /** Best available timestamp in milliseconds */
    val effectiveDateMs: Long
        get() = if (dateTaken > 0) dateTaken else (dateModified * 1000L).coerceAtLeast(0L)

    /**
     * Splits durationMs into h:mm:ss and drops the hour part when it is zero; e.g. 3,725,000 ms
     * gives 1:02:05, and 65,000 ms gives 1:05.
     */
    val formattedDuration: String
        get() {
            // A zero or negative duration gives an empty string, not 0:00.
            if (durationMs <= 0) return ""
            val totalSeconds = durationMs / 1000
            val seconds = totalSeconds % 60
            val minutes = (totalSeconds / 60) % 60
            val hours = totalSeconds / 3600
            return if (hours > 0)
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
            else
                String.format(Locale.US, "%d:%02d", minutes, seconds)
        }

    val formattedSize: String
        get() {
            if (size <= 0) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB")
            // The unit index is the floor of log base 1024 of the size; e.g. 1,572,864 bytes gives
            // index 2, so the result is 1.5 MB.
            var unitIndex = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
            // Sizes of 1024^4 bytes or more stay in GB, so the number can exceed 1024.
            if (unitIndex >= units.size) {
                unitIndex = units.size - 1
            }
            return String.format(
                Locale.US,
                "%.1f %s",
                size / Math.pow(1024.0, unitIndex.toDouble()),
                units[unitIndex]
            )
        }

    val formattedResolution: String
        get() {
            if (width <= 0 || height <= 0) return "Unknown resolution"
            // Megapixels use decimal millions; e.g. 4000 × 3000 gives 12.0 MP.
            val megapixels = (width.toDouble() * height.toDouble()) / 1_000_000.0
            return String.format(Locale.US, "%d × %d (%.1f MP)", width, height, megapixels)
        }

    val formattedDateTime: String
        get() {
            // Dates use the device's default locale and time zone, while the numeric formats above
            // use Locale.US.
            val sdf = SimpleDateFormat("MMMM d, yyyy  h:mm a", Locale.getDefault())
            return sdf.format(Date(effectiveDateMs))
        }

    /**
     * Equal for every item taken on the same local calendar day; monthKey and yearKey below work
     * the same way at coarser levels.
     */
    val dayKey: String
        get() {
            val sdf = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
            return sdf.format(Date(effectiveDateMs))
        }

    val monthKey: String
        get() {
            val sdf = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
            return sdf.format(Date(effectiveDateMs))
        }

    val yearKey: String
        get() {
            val sdf = SimpleDateFormat("yyyy", Locale.getDefault())
            return sdf.format(Date(effectiveDateMs))
        }
}
