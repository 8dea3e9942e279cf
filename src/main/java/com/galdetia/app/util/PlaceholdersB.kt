package com.galdetia.app.util

import android.content.Context
import android.net.Uri

object DefaultAppHelper {
    fun getFileNameFromUri(context: Context, uri: Uri): String? = uri.lastPathSegment
}
