package com.galdetia.app.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

object DefaultAppHelper {
    /**
     * The display name a content provider gives, or the last path segment of a file uri. Other
     * schemes, and a query that fails or finds no row, give null.
     */
    fun getFileNameFromUri(context: Context, uri: Uri): String? = when (uri.scheme) {
        ContentResolver.SCHEME_CONTENT -> try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c ->
                    val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (col >= 0 && c.moveToFirst()) c.getString(col) else null
                }
        } catch (e: Exception) {
            null
        }
        ContentResolver.SCHEME_FILE -> uri.lastPathSegment
        else -> null
    }
}
