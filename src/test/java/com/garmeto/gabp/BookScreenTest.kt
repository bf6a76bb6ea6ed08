package com.garmeto.gabp

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 6: the book screen, opened from Home through its collection. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class BookScreenTest : AppTestBase() {
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun playsFromChapterMarksPlayedAndOpensNowPlaying() {
        val sc = launch()
        lateinit var vm: AppViewModel
        sc.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        click("Short Tales")
        click("The Patient Fox")
        waitFor("Evening")
        assertEquals(1, count("Play"))
        waitFor("Download for offline")
        click("Evening")
        until { app.player.playing && app.player.position >= 120.5 }
        waitFor("Pause")
        // Chapters before the playhead are marked played once progress is saved; the current one shows its dot.
        until { compose.onAllNodesWithContentDescription("Played").fetchSemanticsNodes().size == 2 }
        click("Pause")
        waitFor("Resume")
        click("Now playing")
        until { vm.screen == Screen.Player }
    }

    @Test
    fun labelFollowsProgressOfABookNotLoaded() {
        val sc = launch()
        lateinit var vm: AppViewModel
        sc.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        runBlocking {
            app.api.post("progress", mapOf("id" to JsonPrimitive("lamp"), "pos" to JsonPrimitive(240), "finished" to JsonPrimitive(1)))
            app.api.post("progress", mapOf("id" to JsonPrimitive("kite"), "pos" to JsonPrimitive(30)))
        }
        waitFor("Short Tales")
        vm.open(Screen.Book("lamp"))
        waitFor("Listen again")
        vm.open(Screen.Book("kite"))
        waitFor("Resume")
    }

    /** At a large font on a narrow screen the fox's description runs past four lines. */
    @Test
    @Config(qualifiers = "w200dp-h1600dp", fontScale = 3f)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun descriptionShowsMoreAndLess() {
        val sc = launch()
        lateinit var vm: AppViewModel
        sc.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        waitFor("Short Tales")
        vm.open(Screen.Book("fox"))
        val desc = hasText("A bold tale of a fox who learns to wait.")
        compose.waitUntil(15_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(desc)
        click("more")
        click("less")
        waitFor("more")
    }
}
