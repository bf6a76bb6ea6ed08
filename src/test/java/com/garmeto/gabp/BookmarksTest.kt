package com.garmeto.gabp

import android.net.ConnectivityManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/** Job 9: bookmarks on the fox's book screen, online and queued while the server is unreachable. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1600dp") // default width: wider screens hang Compose dialogs with text fields under Robolectric (robolectric#8460)
class BookmarksTest : AppTestBase() {
    private lateinit var vm: AppViewModel
    private fun serverMarks() = runBlocking { app.api.book("fox") }.bookmarks
    private fun localMarks() = vm.details["fox"]?.bookmarks.orEmpty()

    /** Signs in with one bookmark already on the server and opens the fox's book screen. */
    private fun openFox(): com.garmeto.gabp.data.Bookmark {
        vm = vm(launch())
        val bm = runBlocking { app.api.bookmarkAdd("fox", 70.0, "Hedge mark", "") }
        waitFor("Short Tales")
        vm.open(Screen.Book("fox"))
        waitFor("Hedge mark")
        return bm
    }

    @Test
    fun editOnlineThenDeleteAndUndo() {
        openFox()
        click("⋮")
        waitFor("Edit bookmark")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("By the hedge")
        click("Save")
        until { serverMarks().map { it.title } == listOf("By the hedge") }
        click("⋮"); click("Delete")
        until { serverMarks().isEmpty() && localMarks().isEmpty() }
        click("Undo")
        until { serverMarks().map { it.title to it.t } == listOf("By the hedge" to 70.0) }
        waitFor("By the hedge")
    }

    @Test
    fun undoAfterTwoQuickDeletesRestoresTheSecond() {
        val first = openFox()
        val second = runBlocking { app.api.bookmarkAdd("fox", 80.0, "Gate mark", "") }
        vm.deleteBookmark("fox", first)
        waitFor("Bookmark deleted.")
        val posts = vm.messagePosts
        // The same text is posted while the first snackbar still shows: its Undo is the second's.
        vm.deleteBookmark("fox", second)
        until { vm.messagePosts > posts } // the view model has posted, not only the server deleted
        click("Undo")
        until { serverMarks().map { it.title } == listOf("Gate mark") }
    }

    @Test
    fun changesMadeOfflineReachTheServerInOrderOnceBack() {
        val old = openFox()
        server.stop()
        vm.addBookmark("fox", 30.0, "New mark", "")
        until { localMarks().any { it.title == "New mark" } }
        waitFor("Offline: showing what is saved") // the book screen's banner
        val tmp = localMarks().first { it.title == "New mark" }.id
        assertTrue(tmp, tmp.startsWith("local-"))
        vm.updateBookmark("fox", tmp, 40.0, "Edited mark", "")
        vm.deleteBookmark("fox", old)
        until { localMarks().map { it.title } == listOf("Edited mark") }
        vm.back() // away from the book, so nothing reloads it from the server
        server.start()
        // The network returns: Offline's own callback flushes the queue and the app reconnects.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // The edit, queued against the local id, lands on the added bookmark, so it was sent after the add.
        until { serverMarks().map { it.title to it.t } == listOf("Edited mark" to 40.0) }
        // The local copy is re-keyed to the server's id and keeps the edit.
        until { localMarks().map { it.id to it.title } == serverMarks().map { it.id to it.title } }
        vm.open(Screen.Book("fox"))
        waitFor("Edited mark")
    }
}
