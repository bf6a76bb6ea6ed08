/*
 * Drives the book screen through its visible text against the local test server. Each test first
 * calls start, which signs in, launches the app and waits for Home, and later steps rely on the
 * view model it stores. One test plays from a chapter row, waits for saved progress to mark
 * chapters as played, then pauses and opens Now Playing. The other posts progress straight to the
 * server, then checks the label of the book's main button.
 */
package com.garmeto.gabp

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Job 6: the book screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1600dp") // default width: wider screens hang Compose dialogs with text fields under Robolectric (robolectric#8460)
class BookScreenTest : AppTestBase() {
    private lateinit var vm: AppViewModel

    private fun start() {
        vm = vm(launch())
        until { vm.screen == Screen.Home }
    }

    @Test
    fun playsFromAChapterMarksPlayedOnesAndOpensNowPlaying() {
        start()
        click("Short Tales")
        click("The Patient Fox")
        waitFor("Evening")
        // Text matching here is exact, so this counts only nodes labelled exactly "Play". Exactly
        // one means the screen shows a single Play button before anything plays.
        assertEquals(1, compose.onAllNodesWithText("Play").fetchSemanticsNodes().size)
        waitFor("Download for offline")
        click("Evening")
        // Evening starts at 120 s, so 120.5 proves that playback began at that chapter and has
        // moved on.
        until { app.player.playing && app.player.position >= 120.5 }
        waitFor("Pause")
        // Once progress is saved, the two chapters before the playhead show as played; the current one shows its dot.
        until { compose.onAllNodesWithContentDescription("Played").fetchSemanticsNodes().size == 2 }
        click("Pause")
        waitFor("Resume")
        click("Now playing")
        until { vm.screen == Screen.Player }
    }

    @Test
    fun labelOfABookNotLoadedFollowsItsProgress() {
        start()
        runBlocking {
            // With finished set, lamp should read "Listen again". Kite has only a position of 30,
            // so it should read "Resume".
            app.api.post("progress", mapOf("id" to JsonPrimitive("lamp"), "pos" to JsonPrimitive(240), "finished" to JsonPrimitive(1)))
            app.api.post("progress", mapOf("id" to JsonPrimitive("kite"), "pos" to JsonPrimitive(30)))
        }
        // Opened through the view model, so neither book is loaded in the player.
        vm.open(Screen.Book("lamp"))
        waitFor("Listen again")
        vm.open(Screen.Book("kite"))
        waitFor("Resume")
    }
}
