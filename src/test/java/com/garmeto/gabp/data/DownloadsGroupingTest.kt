/*
 * Checks how app.downloads groups media3 download entries into books for the current server. Each
 * entry's id is "server|book|part index" and its request data holds the book's declared part count
 * as text. The test writes entries straight into the download index, reloads, and expects one
 * summary per book. The entry from another server is left out, and "a|b" shows that the book id is
 * everything between the server prefix and the last '|'.
 */
package com.garmeto.gabp.data

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.WritableDownloadIndex
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garmeto.gabp.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DownloadsGroupingTest : AppTestBase() {
    /**
     * The failure reason is set only for failed entries; the percent is got/len, or 0 when the
     * length is unknown.
     */
    private fun part(key: String, declared: Int, state: Int, len: Long, got: Long) = Download(
        DownloadRequest.Builder(key, Uri.parse("http://127.0.0.1/$key")).setData("$declared".toByteArray()).build(),
        state, 0, 0, len, 0, if (state == Download.STATE_FAILED) Download.FAILURE_REASON_UNKNOWN else Download.FAILURE_REASON_NONE,
        DownloadProgress().apply { bytesDownloaded = got; percentDownloaded = if (len > 0) 100f * got / len else 0f })

    @Test
    fun partDownloadsOfThisServerGroupIntoBooks() {
        val d = app.downloads
        until { d.manager.isInitialized } // from here on the manager leaves the index to us
        val s = app.api.server
        listOf(
            part("$s|a|b|0", 2, Download.STATE_COMPLETED, 100, 100), // book "a|b"
            part("$s|a|b|1", 2, Download.STATE_QUEUED, C.LENGTH_UNSET.toLong(), 0), // not started: length unknown
            part("$s|fox|0", 3, Download.STATE_COMPLETED, 100, 100), // two of three parts present
            part("$s|fox|2", 3, Download.STATE_DOWNLOADING, 100, 50),
            part("$s|lamp|0", 2, Download.STATE_COMPLETED, 300, 300), // all present, lengths known: by bytes
            part("$s|lamp|1", 2, Download.STATE_FAILED, 100, 50),
            part("https://other.example/|kite|0", 1, Download.STATE_COMPLETED, 100, 100),
        ).forEach((d.manager.downloadIndex as WritableDownloadIndex)::putDownload)
        d.reload()
        until { d.books.size == 3 }
        // The 50 for a|b is 100 of 200 bytes. fox's 150 bytes are 100 + 50, which is 50 against 3
        // × 100. lamp's 87.5 is 350 of 400 bytes, and only lamp expects the final flag true.
        assertEquals(BookDownload(2, 1, 100, 50f, false), d.books["a|b"])
        assertEquals(BookDownload(3, 1, 150, 50f, false), d.books["fox"])
        assertEquals(BookDownload(2, 1, 350, 87.5f, true), d.books["lamp"])
    }
}
