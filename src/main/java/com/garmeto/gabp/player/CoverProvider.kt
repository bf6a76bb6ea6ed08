package com.garmeto.gabp.player

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.garmeto.gabp.GabpApp
import okhttp3.Request
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves per-book / per-collection cover art to other packages as `content://`
 * URIs, read from the app's cache. Missing covers are downloaded on demand
 * through the app's Api client.
 *
 * Only `book/<id>` or `col/<id>` paths are accepted; anything else is treated
 * as not found.
 */
class CoverProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String = "image/*"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Without the app's own Application, the Api client is unavailable, so the cover is
        // reported as not found.
        val app = context?.applicationContext as? GabpApp ?: throw FileNotFoundException()
        val seg = uri.pathSegments
        // Exactly two segments are accepted, e.g. `book/42` or `col/7`; any deeper or shallower
        // path is not found.
        if (seg.size != 2 || seg[0] !in setOf("book", "col")) throw FileNotFoundException(uri.toString())
        val id = seg[1]
        // Ids are limited to 1..200 characters before they reach the filename or the request.
        if (id.isEmpty() || id.length > 200) throw FileNotFoundException(uri.toString())
        // `?v=` is reduced to digits; it goes into both the cache filename and the cover request.
        val v = uri.getQueryParameter("v").orEmpty().filter(Char::isDigit)
        val dir = File(app.cacheDir, "auto-covers").apply { mkdirs() }
        // Other characters become `_` and the text is capped at 60, so the id's hash is appended
        // to keep distinct ids apart, e.g. "a/b" and "a_b" both give `a_b` but different hashes.
        val safe = id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(60) + "-" + Integer.toHexString(id.hashCode())
        val out = File(dir, "${seg[0]}-$safe-$v.img")
        // A zero-length file is treated like a missing one and fetched again.
        if (!out.exists() || out.length() == 0L) {
            // Books are requested by `id`, collections by `cid`, with the same `v` used in the
            // cache name.
            val url = app.api.coverUrl(if (seg[0] == "book") "id" else "cid", id, v)
            val req = Request.Builder().url(url).build()
            // The call runs synchronously, so openFile waits until the download finishes.
            app.api.http.newCall(req).execute().use { resp ->
                val body = resp.body
                if (!resp.isSuccessful || body == null) throw FileNotFoundException("cover ${resp.code}")
                // Write to a tmp file and rename, so an interrupted fetch never leaves a truncated cached file.
                val tmp = File(dir, out.name + ".tmp")
                tmp.outputStream().use { body.byteStream().copyTo(it) }
                tmp.renameTo(out)
            }
        }
        // The file is always opened read-only, whatever mode was requested.
        return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.garmeto.gabp.covers"

        /** `content://` URI for a personal book's cover (`added` busts caches when art changes). */
        fun book(id: String, added: Long): Uri =
            Uri.parse("content://$AUTHORITY/book/${Uri.encode(id)}?v=$added")

        /** `content://` URI for a collection's cover. */
        fun col(cid: String): Uri =
            Uri.parse("content://$AUTHORITY/col/${Uri.encode(cid)}")
    }
}
