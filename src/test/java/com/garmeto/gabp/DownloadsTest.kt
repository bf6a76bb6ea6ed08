package com.garmeto.gabp

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media3.exoplayer.offline.DownloadService
import com.garmeto.gabp.data.GabpDownloadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Job 11: Downloads through GabpDownloadService (Media3 DownloadManager), then playing from the cache. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppTestBase() {
    private var service: ServiceController<GabpDownloadService>? = null
    private var startId = 0

    /** Robolectric only records started services: hand the app's intents to the service, as the system would. */
    private fun deliver() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className != GabpDownloadService::class.java.name) continue
            val s = service ?: run {
                // DownloadService keeps its manager per class in a static map; each test has a new app.
                DownloadService::class.java.getDeclaredField("downloadManagerHelpers")
                    .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
                Robolectric.buildService(GabpDownloadService::class.java, i).create()
            }
            service = s.withIntent(i).startCommand(0, ++startId)
        }
    }

    @After
    fun stopService() { service?.destroy() }

    @Test
    fun downloadedBookPlaysWithoutTheServerUntilRemoved() {
        launch()
        until { app.player.lib != null }
        app.downloads.download(app.player.lib!!.books.getValue("road")) // three parts
        deliver()
        // Robolectric's network starts without validated internet: the download waits for it.
        until { app.downloads.waiting != 0 && app.downloads.manager.currentDownloads.size == 3 }
        idle(Duration.ofSeconds(3))
        assertEquals(0, app.downloads.books["road"]?.done)
        // The system reports a validated connection; the download runs.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(net, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(net, caps) }
        until(60_000) { app.downloads.books["road"]?.complete == true }
        assertEquals(0, app.downloads.waiting)
        assertEquals(3, app.downloads.books["road"]!!.done)
        assertEquals(100f, app.downloads.books["road"]!!.pct)

        server.stop()
        app.player.playBook("road", startAt = 208.0)
        until { app.player.exo.currentMediaItemIndex == 2 && app.player.position > 211.0 }
        assertNull(app.player.message)

        app.player.stop()
        app.downloads.remove("road")
        deliver()
        until { app.downloads.cache.keys.isEmpty() }
        app.player.playBook("road")
        until { app.player.message == "No connection. Download a book to listen offline." }
    }
}
