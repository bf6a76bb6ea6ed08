/*
 * Tests the media session that other apps use, and the cover content provider. Controllers are
 * built with MediaBrowser against PlaybackService, which AppTestBase binds in Robolectric. Every
 * future is waited on with await, which runs the main looper until the future is done. The first
 * test sends transport commands through a controller and checks the engine's position. The second
 * browses the library root, is refused before sign-in, then lists collections and books with their
 * cover URIs and plays a pick. The third reads covers through the content resolver, including
 * after the server stops, and expects bad paths to fail.
 */
package com.garmeto.gabp

import android.content.ComponentName
import android.net.Uri
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionError
import androidx.media3.session.SessionToken
import com.garmeto.gabp.player.PlaybackService
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.abs

/** Jobs 13 and 14: the media session other apps control and browse, and CoverProvider. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest : AppTestBase() {
    private val pl get() = app.player

    /**
     * Polls with until rather than blocking on get, because session callbacks are delivered on the
     * main looper and would never run otherwise.
     */
    private fun <T> await(f: ListenableFuture<T>): T { until { f.isDone }; return f.get() }
    private fun browser() = await(
        MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync())
    /**
     * Checks pl.pos, with a 0.5 s margin.
     */
    private fun at(t: Double) = until { abs(pl.pos - t) < 0.5 }

    @Test
    fun controllerCommandsReachTheEngine() {
        launch()
        until { pl.lib != null }
        // Loads the book without starting playback, so that play below is the controller's doing.
        pl.load("fox", 0.0, autoplay = false)
        until { pl.chapters.size == 3 }
        val c = browser()
        // The session's metadata must show the loaded book before the commands are sent.
        until { c.mediaMetadata.title == "The Patient Fox" }
        c.play()
        until { pl.playing && pl.position > 1.0 }
        c.pause()
        until { !pl.playing }
        // Controller positions are in milliseconds, so 100_000 is 100 s.
        c.seekTo(100_000); at(100.0)
        c.seekToNext(); at(120.0) // next chapter
        c.seekToPrevious(); at(60.0) // within 3 s of its start: the chapter before
        // With headsetSkip on, next and previous skip by time rather than by chapter: from 60,
        // forward 30 gives 90, then back 15 gives 75.
        pl.changeSetting("headsetSkip", JsonPrimitive(true))
        c.seekToNext(); at(90.0) // skipFwd 30 s
        c.seekToPrevious(); at(75.0) // skipBack 15 s
        c.release()
    }

    @Test
    fun browsingListsTheLibraryAndAPickPlays() {
        app.api.server = server.url // not signed in yet
        val b = browser()
        val root = await(b.getLibraryRoot(null)).value!!.mediaId
        val denied = await(b.getChildren(root, 0, 100, null))
        // Before sign-in, listing the root's children fails with an authentication error and a
        // message for the user.
        assertEquals(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED, denied.resultCode)
        assertEquals("Open G.A.B.P. on your phone and sign in.", denied.sessionError?.message)

        // Signs in, after which the same browser connection can list children.
        launch()
        val cols = await(b.getChildren(root, 0, 100, null)).value!!
        // Collection ids carry the prefix col:, in the library's order.
        assertEquals(listOf("col:tales", "col:roads", "col:verse", "col:night"), cols.map { it.mediaId })
        assertEquals(true, cols[0].mediaMetadata.isBrowsable)
        // A collection with its own image has an artwork URI with no ?v query.
        assertEquals("content://com.garmeto.gabp.covers/col/tales", cols[0].mediaMetadata.artworkUri.toString())
        // Verse has no image of its own: its book's cover stands in.
        assertEquals("content://com.garmeto.gabp.covers/book/moon?v=1704672000", cols[2].mediaMetadata.artworkUri.toString())
        val books = await(b.getChildren("col:tales", 0, 100, null)).value!!
        // Book ids carry the prefix book:, in the collection's order.
        assertEquals(listOf("book:fox", "book:lamp", "book:kite", "book:well"), books.map { it.mediaId })
        assertEquals(true, books[1].mediaMetadata.isPlayable)
        assertEquals("content://com.garmeto.gabp.covers/book/lamp?v=1704153600", books[1].mediaMetadata.artworkUri.toString())

        // Setting a playable item on the browser makes the engine load that book and play it.
        b.setMediaItem(books[1])
        until { pl.book?.id == "lamp" && pl.playing && pl.position > 1.0 }
        b.release()
    }

    @Test
    fun coverProviderServesServerCoversAndRefusesOtherPaths() {
        launch()
        // Expects the same image bytes that the server serves, read from the directory in
        // gabp.stub.dir or, by default, stubs/server.
        val png = File(System.getProperty("gabp.stub.dir") ?: "stubs/server", "cover.png").readBytes()
        fun read(path: String) = app.contentResolver.openInputStream(Uri.parse("content://com.garmeto.gabp.covers/$path"))!!.use { it.readBytes() }
        assertArrayEquals(png, read("book/fox?v=1704067200"))
        assertArrayEquals(png, read("col/roads"))
        server.stop()
        assertArrayEquals(png, read("book/fox?v=1704067200")) // fetched once, then from the cache
        // Each path must throw: an unknown kind, a kind with no id, and an extra path segment.
        for (p in listOf("other/fox", "book", "book/fox/x")) assertThrows(FileNotFoundException::class.java) { read(p) }
    }
}
