/*
 * Drives Now Playing and the mini player through their buttons, with the fox already playing. Each
 * test starts with playFox, which signs in, waits for Home, plays through the view model and waits
 * until the position moves. Checks then use at, which polls the engine's position with a
 * tolerance. The tests cover the transport buttons, chapter jumps, the seek slider, speed and skip
 * silence, an added bookmark and the sleep timer.
 */
package com.garmeto.gabp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Job 8: Now Playing and the mini player, with the fox (chapters at 0, 60 and 120 of 180 s) playing. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1600dp") // default width: wider screens hang Compose dialogs with text fields under Robolectric (robolectric#8460)
class NowPlayingTest : AppTestBase() {
    private lateinit var vm: AppViewModel
    /**
     * A getter, so it reads app.player afresh on every use.
     */
    private val pl get() = app.player

    private fun playFox(at: Double) {
        vm = vm(launch())
        waitFor("Short Tales")
        vm.play("fox", at)
        // Passing at + 0.5 proves that the player is actually advancing, not just loaded.
        until { pl.playing && pl.position > at + 0.5 }
    }

    /**
     * Takes the first match, so the call does not fail when more than one node has the
     * description.
     */
    private fun tap(description: String) = compose.onAllNodesWithContentDescription(description)[0].performClick()
    /**
     * The 0.6 s margin covers the time that passes while the looper runs.
     */
    private fun at(t: Double) = until { abs(pl.position - t) < 0.6 }

    @Test
    fun miniPlayerOpensNowPlayingWhereSliderTransportAndChapterRowsMove() {
        playFox(0.0)
        click("Morning") // the mini player's chapter line, on Home
        until { vm.screen == Screen.Player }
        tap("Pause")
        until { !pl.playing }
        val p = pl.position
        // Paused at p, forward 30 lands at p + 30, and back 15 then lands at p + 15.
        tap("Forward 30 seconds"); at(p + 30)
        tap("Back 15 seconds"); at(p + 15)
        click("⏭"); at(60.0)
        click("⏮"); at(0.0) // at a chapter's start it goes to the previous one
        // Sets the first slider with a SetProgress action to 90. The check below expects position
        // 90 s, so the slider's value is in seconds.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
        at(90.0)
        click("Evening")
        // Evening starts at 120 s. The range allows for a few seconds of play after the jump.
        until { pl.playing && pl.position in 120.0..125.0 }
    }

    @Test
    fun speedSkipSilenceAndBookmarkAdd() {
        playFox(30.0)
        vm.open(Screen.Player)
        // The first click opens the speed choices from the current 1.0×, and the second picks
        // 1.5×.
        click("1.0×"); click("1.5×")
        until { pl.speed == 1.5f && pl.exo.playbackParameters.speed == 1.5f }
        // The speed must also reach the user's settings on the server.
        until { runBlocking { app.api.session() }.user!!.settings["speed"]?.jsonPrimitive?.double == 1.5 }
        click("Skip silence"); until { pl.skipSilence && pl.exo.skipSilenceEnabled }
        click("Skip silence"); until { !pl.skipSilence && !pl.exo.skipSilenceEnabled }
        click("🔖")
        waitFor("Add bookmark")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Fox note")
        click("Save")
        until { runBlocking { app.api.book("fox") }.bookmarks.map { it.title } == listOf("Fox note") }
        waitFor("Bookmarks")
        // The dialog has closed once its title is gone.
        until { compose.onAllNodesWithText("Add bookmark").fetchSemanticsNodes().isEmpty() }
        waitFor("Fox note")
    }

    @Test
    fun sleepTimerCountsDownTurnsOffAndStopsAtChapterEnd() {
        playFox(40.0)
        vm.open(Screen.Player)
        click("Sleep timer"); click("5 min")
        // A 5 min timer shows 4:58 after about two seconds.
        until { pl.sleepLabel == "4:58" }
        waitFor("4:58")
        tap("Pause")
        until { !pl.playing }
        // Lets Compose settle so that the button shows the current countdown, which is then
        // clicked by that same text.
        compose.waitForIdle()
        click(pl.sleepLabel!!); click("Off")
        until { pl.sleepLabel == null }
        waitFor("Sleep timer")
        tap("Play")
        click("Sleep timer"); click("End of chapter")
        // Playing from about 40 s, the chapter ends at 60 s, so playback should stop well inside
        // 30 s.
        until(30_000) { !pl.playing }
        assertTrue(pl.position.toString(), pl.position in 58.5..60.0)
        click("+15 min")
        // "+15 min" resumes playback, and its label starts counting down from just under 15:00.
        until { pl.playing && pl.sleepLabel?.startsWith("14:5") == true }
    }
}
