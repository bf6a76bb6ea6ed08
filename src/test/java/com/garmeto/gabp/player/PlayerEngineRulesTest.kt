/*
 * Checks player rules in app.player against the stub server. start() sets the server, signs in as
 * ada and loads the library, which each test needs before it can load a book. The tests use
 * pl.position and pl.pos with idle() to advance time and check seeks and pauses.
 */
package com.garmeto.gabp.player

import com.garmeto.gabp.AppTestBase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerEngineRulesTest : AppTestBase() {
    private val pl get() = app.player

    private fun start() {
        app.api.server = server.url
        runBlocking { app.api.login("ada", "secret1"); pl.ensureLibrary() }
    }

    @Test
    fun chapterStartsCountAQuarterSecondEarly() {
        start()
        pl.load("fox", autoplay = false) // chapters at 0, 60, 120
        until { pl.chapters.size == 3 }
        // A position counts as the next chapter from 0.25 s before its start, so 59.75 gives
        // chapter 1 and 59.74 does not. Positions before 0 give the first chapter and positions
        // past the end give the last.
        assertEquals(listOf(0, 0, 1, 1, 2), listOf(-5.0, 59.74, 59.75, 119.7, 500.0).map(pl::chapterIndex))
        pl.load("well", autoplay = false) // no chapters
        assertEquals(-1, pl.chapterIndex(10.0))
    }

    @Test
    fun smartRewindGoesBackFurtherTheLongerThePause() {
        start()
        pl.playBook("fox", startAt = 100.0)
        until { pl.position > 100.5 }
        // Pause length in seconds paired with the expected rewind: 50 → 0, 120 → 5, 600 → 15 and
        // 3700 → 30, checked within 0.3 s.
        for ((away, back) in listOf(50L to 0.0, 120L to 5.0, 600L to 15.0, 3700L to 30.0)) {
            pl.pause()
            idle(Duration.ofSeconds(away))
            val p = pl.pos // read once the pause has settled: the player reports where it stopped late
            pl.play()
            assertEquals("after a ${away}s pause", p - back, pl.pos, 0.3)
        }
    }

    @Test
    fun sleepTimerCountsPlayingTimeOnlyThenPausesAndOffersMore() {
        start()
        pl.playBook("fox")
        // Starting from 0, the test expects the pause at about 60 s of position even with 50 s
        // paused in between, so the timer value 1 is matched here by one minute of playing time.
        pl.setSleep("time", 1)
        until { pl.position >= 20.0 }
        pl.pause(); idle(Duration.ofSeconds(50)); pl.play() // 50 s paused: not counted, no smart rewind
        until(60_000) { !pl.playing }
        assertEquals(60.0, pl.pos, 1.5)
        assertEquals("Sleep timer — playback paused.", pl.message)
        // messageAction pairs a label with its action; running it is expected to resume playback
        // with 15:00 on the timer.
        val (label, more) = pl.messageAction!!
        assertEquals("+15 min", label)
        more()
        assertTrue(pl.playing)
        assertEquals("15:00", pl.sleepLabel)
    }
}
