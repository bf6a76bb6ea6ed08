package com.garmeto.gabp

import com.garmeto.gabp.player.PlayerEngine
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** Job 7: PlayerEngine as the app wires it, playing from the stand-in server's stream.php. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTestBase() {
    private val pl get() = app.player

    private fun start() { launch(); until { pl.lib != null } }
    private fun serverPos(id: String) = runBlocking { app.api.book(id).progress?.pos }

    @Test
    fun playPauseSeekSkipChaptersAndSaveToServer() {
        start()
        pl.playBook("fox")
        until { pl.chapters.size == 3 && pl.position >= 3.0 }
        assertTrue(pl.playing)
        pl.pause()
        val p = pl.pos
        idle(Duration.ofSeconds(5))
        assertEquals(p, pl.pos, 0.3)
        assertFalse(pl.playing)

        pl.seekTo(100.0); assertEquals(1, pl.chapterIdx)
        pl.seekBy(pl.skipFwd); assertEquals(130.0, pl.pos, 0.1); assertEquals(2, pl.chapterIdx)
        pl.seekBy(-pl.skipBack); assertEquals(115.0, pl.pos, 0.1)
        pl.nextChapter(); assertEquals(120.0, pl.pos, 0.1)
        pl.prevChapter(); assertEquals(60.0, pl.pos, 0.1) // within 3 s of a start: the chapter before
        pl.seekTo(1000.0); assertEquals(179.5, pl.pos, 0.1) // clamped short of the end
        pl.seekTo(70.0)
        // The debounced save goes through the offline queue to the server.
        until { serverPos("fox") == 70.0 }
    }

    @Test
    fun multiPartBookPlaysAsOneTimeline() {
        start()
        pl.playBook("road", startAt = 150.0) // parts 120/90/150 s: part 2, 30 s in
        until { pl.chapters.size == 6 && pl.position > 151.0 }
        assertEquals(1, pl.exo.currentMediaItemIndex)
        assertEquals(360.0, pl.duration, 1.0)
        pl.seekTo(250.0)
        assertEquals(2, pl.exo.currentMediaItemIndex)
        assertEquals(40_000.0, pl.exo.currentPosition.toDouble(), 300.0)
        assertEquals(4, pl.chapterIdx)
        // Playing on across the end of part 1 into part 2.
        pl.seekTo(118.5)
        until { pl.exo.currentMediaItemIndex == 1 && pl.position > 120.5 }
        assertEquals(2, pl.chapterIdx)
        pl.pause()
        until { (serverPos("road") ?: 0.0) > 120.5 } // saved book-global, not part-local
    }

    @Test
    fun speedIsGlobalOrPerBook() {
        start()
        pl.playBook("fox")
        pl.setSpeed(1.234); assertEquals(1.23f, pl.exo.playbackParameters.speed)
        pl.setSpeed(9.0); assertEquals(3f, pl.speed)
        pl.setSpeed(1.5)
        pl.changeSetting("speedPerBook", JsonPrimitive(true))
        pl.setSpeed(2.0); assertEquals(2f, pl.exo.playbackParameters.speed)
        pl.playBook("lamp"); assertEquals(1.5f, pl.exo.playbackParameters.speed)
        pl.playBook("fox"); assertEquals(2f, pl.exo.playbackParameters.speed)
        until { // the book's own speed is saved to the server's settings
            val s = runBlocking { app.api.session() }.user!!.settings
            (s["bookSpeeds"] as? JsonObject)?.get("fox")?.jsonPrimitive?.double == 2.0
        }
    }

    @Test
    fun endOfBookAdvancesInCollectionAndLastBookIsRestored() {
        start()
        pl.playBook("kite", startAt = 93.0) // tales: fox, lamp, kite, well
        until { pl.book?.id == "well" && pl.playing }
        until { runBlocking { app.api.book("kite").progress?.finished } == true }
        pl.seekTo(20.0); pl.pause()
        until { serverPos("well") == 20.0 }
        // A new start: a fresh engine restores the last book, paused, at its saved place.
        val fresh = PlayerEngine(app, app.api, app.offline, app.downloads)
        fresh.lib = runBlocking { app.api.library() }
        fresh.restoreIfIdle()
        assertEquals("well", fresh.book?.id)
        assertEquals(20.0, fresh.position, 0.1)
        assertFalse(fresh.playing)
        fresh.exo.release()
    }
}
