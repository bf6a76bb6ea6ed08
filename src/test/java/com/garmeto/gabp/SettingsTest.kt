package com.garmeto.gabp

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garmeto.gabp.stubs.GabpStubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 10 (Settings) and 15 (sign out from Settings). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class SettingsTest : AppTestBase() {

    private fun openSettings() {
        launch()
        waitFor("Recently added")
        compose.onNodeWithContentDescription("More").performClick()
        click("Settings")
        waitFor("Signed in as")
    }

    private fun serverSetting(k: String) = runBlocking { app.api.session().user!!.settings[k] }

    @Test
    fun togglesReachTheServer() {
        openSettings()
        click("Auto-advance")
        click("Headset buttons skip")
        until { serverSetting("autoAdvance") == JsonPrimitive(false) && serverSetting("headsetSkip") == JsonPrimitive(true) }
        click("30s")
        until { serverSetting("skipBack") == JsonPrimitive(30) }
        // 60 and 90 seconds read apart, and the 90 one is what reaches the server.
        click("90s")
        until { serverSetting("skipFwd") == JsonPrimitive(90) }
        // The account section names the user and the server it reached.
        waitFor("Ada Lovelace")
        waitFor("Custom · ${server.url}")
    }

    @Test
    fun signOutEndsTheServerSession() {
        openSettings()
        val cookie = app.api.cookies.loadForRequest(server.url.toHttpUrl())
            .first { it.name == GabpStubServer.COOKIE }
        click("Sign out")
        waitFor("User name")
        // The old session cookie, sent by hand, no longer finds a signed-in user on the server.
        val body = OkHttpClient().newCall(Request.Builder().url(server.url + "api.php?action=session")
            .header("Cookie", "${cookie.name}=${cookie.value}").build()).execute().use { it.body!!.string() }
        assertTrue(body, body.contains("\"user\":null"))
        assertEquals(null, runBlocking { app.api.session().user })
    }
}
