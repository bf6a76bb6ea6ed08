package com.garmeto.gabp

import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 12: progress saved while the server is unreachable reaches it when the network returns. */
@RunWith(RobolectricTestRunner::class)
class OfflineSyncTest : AppTestBase() {
    @Test
    fun progressQueuedOfflineIsSentOnReconnect() {
        val vm = vm(launch())
        val pl = app.player
        until { pl.lib != null }
        pl.playBook("fox")
        until { pl.position > 2.0 }

        server.stop()
        vm.refresh()
        until { vm.offline }
        pl.seekTo(100.0); pl.pause()
        idle(Duration.ofSeconds(5))
        assertTrue(app.offline.pendingCount > 0)

        server.start()
        // The system reports the default network back; the app flushes its queue and reconnects.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        until { !vm.offline && app.offline.pendingCount == 0 }
        assertTrue(runBlocking { app.api.book("fox").progress?.pos } == 100.0)
    }
}
