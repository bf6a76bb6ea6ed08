package com.garmeto.gabp

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garmeto.gabp.data.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 1 (start and boot), 2 (sign in), 3 (set a new password) and 15 from the Failed screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StartAndSignInTest : AppTestBase() {
    private fun open(user: String? = "ada", password: String = "secret1") = launch(user, password)

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)
    private fun absent(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test
    fun signedOutStartSignsInThroughTheScreenAndTheSessionSurvivesARestart() {
        open(user = null)
        waitFor("User name")
        // The stand-in's address is not Live or Beta, so Custom is picked and the address filled in.
        compose.onNodeWithText("Server address").assert(hasText(server.url))
        type("User name", "ada")
        type("Password", "secret1")
        click("Sign in")
        waitFor("Recently added")
        // A restart builds a new Api over the same stored cookies: still signed in.
        assertEquals("ada", runBlocking { Api(app).session().user?.username })
    }

    @Test
    fun signInErrors() {
        open(user = null)
        waitFor("User name")
        type("User name", "ada")
        type("Password", "wrong")
        click("Sign in")
        waitFor("Wrong username or password.")
        // An address that doesn't parse is reported locally; vm.login (which first stores the
        // server) is never reached.
        type("Server address", "http://exa mple")
        click("Sign in")
        waitFor("Enter a valid server address.")
        assertTrue(absent("Wrong username or password."))
        assertEquals(server.url, app.api.server)
    }

    @Test
    fun mustChangePasswordIsAskedForANewOne() {
        open("bob", "bobpass1")
        waitFor("Choose a new password")
        type("New password", "newpass1")
        type("Confirm password", "newpass2")
        click("Set password")
        waitFor("The passwords do not match.")
        type("Confirm password", "newpass1")
        click("Set password")
        waitFor("Recently added")
        assertEquals(false, runBlocking { app.api.session().user?.mustChange })
    }

    @Test
    fun signedInStartLandsOnHomeAndOfflineWithACache() {
        val first = open()
        waitFor("Recently added")
        assertTrue(!vm(first).offline)
        // The mirror is written in the background; wait until user and library are on disk.
        until { runBlocking { app.offline.user() != null && app.offline.library() != null } }
        first.close()
        server.stop()
        val second = open(user = null)
        waitFor("Recently added")
        assertTrue(vm(second).offline)
        waitFor("Short Tales")
    }

    /** Signed in (the cookie stored) but nothing mirrored yet, and the server unreachable. */
    private fun failedStart(): ActivityScenario<MainActivity> {
        app.api.server = server.url
        runBlocking { app.api.login("ada", "secret1") }
        server.stop()
        return open(user = null).also { waitFor("Couldn't start") }
    }

    @Test
    fun unreachableWithNothingCachedFailsAndRetryRecovers() {
        val s = failedStart()
        server.start()
        click("Retry")
        waitFor("Recently added")
        assertTrue(!vm(s).offline)
    }

    @Test
    fun failedScreenSignsOut() {
        failedStart()
        click("Sign out")
        waitFor("User name")
        server.start()
        assertNull(runBlocking { app.api.session().user })
    }
}
