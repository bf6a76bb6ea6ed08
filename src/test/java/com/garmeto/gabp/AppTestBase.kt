package com.garmeto.gabp

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaLibraryService
import com.garmeto.gabp.player.PlaybackService
import com.garmeto.gabp.stubs.GabpStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** The stand-in server on loopback, and the app pointed at it through its own server setting. */
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var server: GabpStubServer
    private lateinit var service: org.robolectric.android.controller.ServiceController<PlaybackService>
    val app: GabpApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        server = GabpStubServer().apply { start() }
        // AndroidViewModelFactory keeps the first Application in a static; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Robolectric binds services only to what a test hands it: the real PlaybackService here.
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val component = ComponentName(app, PlaybackService::class.java)
        val binder = service.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
    }

    // Activities left open keep their recomposers running into the next test, which then never
    // idles. Destroying the service releases its session: Media3 keeps session ids in a static map,
    // and the next test's service would otherwise clash with this one's.
    @After
    fun stopServer() { opened.forEach { it.close() }; service.destroy(); server.stop() }
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    /** Points the app at the server, signs [user] in through Api unless null, and starts MainActivity. */
    fun launch(user: String? = "ada", password: String = "secret1"): ActivityScenario<MainActivity> {
        app.api.server = server.url
        if (user != null) runBlocking { app.api.login(user, password) }
        return ActivityScenario.launch(MainActivity::class.java).also { opened += it }
    }

    /** The activity's AppViewModel, as MainActivity's App() gets it. */
    fun vm(s: ActivityScenario<MainActivity>): AppViewModel {
        var vm: AppViewModel? = null
        s.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm!!
    }

    fun waitFor(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) { waitFor(text); compose.onAllNodesWithText(text)[0].performClick() }

    /** Waits until [cond] holds, moving the clock so timers and the player run. */
    fun until(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    fun idle(d: Duration) = ShadowLooper.idleMainLooper(d.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
}
