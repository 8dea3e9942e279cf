// Stand-in for the device's MediaStore (authority "media") under Robolectric: it serves the images
// and videos of a folder as MediaStore rows, opens their files, deletes a file with its row, and
// answers MediaStore.createDeleteRequest with a PendingIntent, as the system does. What a file can't
// tell here comes from a sidecar NAME.json beside it: durationMs, width, height, dateTaken (ms).
package com.galdetia.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.util.zip.CRC32
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FakeMediaStore : ContentProvider() {
    lateinit var root: File

    /** The uris of the last delete request, deleted when the user confirms it. */
    private var requested: List<Uri> = emptyList()

    private val columns = arrayOf(
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED,
        MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
        MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DATA
    )

    override fun onCreate() = true

    private val mimeTypes = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "webp" to "image/webp", "mp4" to "video/mp4", "3gp" to "video/3gpp", "webm" to "video/webm"
    )

    private fun mimeOf(file: File) = mimeTypes[file.extension.lowercase()]

    private fun isVideo(file: File) = mimeOf(file)?.startsWith("video/") == true

    private fun idOf(file: File) = CRC32().apply { update(file.relativeTo(root).path.toByteArray()) }.value

    private fun media(video: Boolean): List<File> =
        root.walkTopDown().filter { it.isFile && mimeOf(it) != null && isVideo(it) == video }.toList()

    private fun fileOf(uri: Uri): File? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return null
        return media(uri.pathSegments.getOrNull(1) == "video").firstOrNull { idOf(it) == id }
    }

    private fun row(file: File, video: Boolean): Map<String, Any?> {
        val side = File(file.path + ".json").takeIf { it.exists() }?.let { JSONObject(it.readText()) }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (!video) BitmapFactory.decodeFile(file.path, bounds)
        val taken = side?.optLong("dateTaken")?.takeIf { it > 0 } ?: file.lastModified()
        val seconds = taken / 1000
        return mapOf(
            MediaStore.MediaColumns._ID to idOf(file),
            MediaStore.MediaColumns.DISPLAY_NAME to file.name,
            MediaStore.MediaColumns.DATE_ADDED to seconds,
            MediaStore.MediaColumns.DATE_MODIFIED to seconds,
            MediaStore.MediaColumns.DATE_TAKEN to taken,
            MediaStore.MediaColumns.MIME_TYPE to mimeOf(file),
            MediaStore.MediaColumns.SIZE to file.length(),
            MediaStore.MediaColumns.WIDTH to (side?.optInt("width") ?: bounds.outWidth.coerceAtLeast(0)),
            MediaStore.MediaColumns.HEIGHT to (side?.optInt("height") ?: bounds.outHeight.coerceAtLeast(0)),
            MediaStore.MediaColumns.BUCKET_ID to file.parentFile!!.path.hashCode().toString(),
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME to file.parentFile!!.name,
            MediaStore.MediaColumns.DURATION to (side?.optLong("durationMs") ?: 0L),
            MediaStore.MediaColumns.DATA to file.path
        )
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        val video = uri.pathSegments.getOrNull(1) == "video"
        val files = uri.lastPathSegment?.toLongOrNull()?.let { listOfNotNull(fileOf(uri)) } ?: media(video)
        var rows = files.map { row(it, video) }
        // Sort keys are applied last to first, so the first key decides and later ones break ties.
        sortOrder?.split(",")?.reversed()?.forEach { term ->
            val parts = term.trim().split(Regex("\\s+"))
            val comparator = compareBy<Map<String, Any?>> { it[parts[0]] as Comparable<Any>? }
            rows = rows.sortedWith(if (parts.getOrNull(1).equals("DESC", true)) comparator.reversed() else comparator)
        }
        val names = projection ?: columns
        return MatrixCursor(names).apply { rows.forEach { row -> addRow(names.map { row[it] }) } }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri) ?: File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = fileOf(uri)?.let { mimeOf(it) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val file = fileOf(uri) ?: return 0
        File(file.path + ".json").delete()
        if (!file.delete()) return 0
        context!!.contentResolver.notifyChange(uri, null)
        return 1
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        if (!requestsSupported) throw UnsupportedOperationException("delete requests are off")
        val clip = extras!!.getParcelable("clip_data", ClipData::class.java)!!
        requested = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val confirm = Intent(CONFIRM_DELETE).putParcelableArrayListExtra("uris", ArrayList(requested))
        val pending = PendingIntent.getActivity(context, 0, confirm, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", pending) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val CONFIRM_DELETE = "com.galdetia.stubs.CONFIRM_DELETE"

        /** When false, delete requests fail, as on a device that can't make them. */
        var requestsSupported = true

        fun register(root: File): FakeMediaStore =
            Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media").get().also { it.root = root }

        /** The user accepts the system's delete dialog that [activity] launched: the files go, and RESULT_OK returns. */
        fun confirmDeleteRequest(provider: FakeMediaStore, activity: Activity) {
            val request = shadowOf(activity).lastIntentSenderRequest!!
            provider.requested.forEach { activity.contentResolver.delete(it, null, null) }
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent())
        }

        fun contentUri(provider: FakeMediaStore, file: File): Uri = ContentUris.withAppendedId(
            if (provider.isVideo(file)) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            provider.idOf(file)
        )
    }
}
