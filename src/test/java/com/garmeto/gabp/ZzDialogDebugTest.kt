package com.garmeto.gabp

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import androidx.compose.ui.test.onAllNodesWithText

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class ZzDialogDebugTest : AppTestBase() {
    @Test
    fun dialog() {
        lateinit var vm: AppViewModel
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val sc = launch(); sc.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        runBlocking { app.api.bookmarkAdd("fox", 70.0, "Hedge mark", "") }
        waitFor("Short Tales")
        vm.open(Screen.Book("fox"))
        waitFor("Hedge mark")
        click("⋮")
        for (i in 0 until 5) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            val g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            val roots = g.javaClass.getDeclaredField("mRoots").apply { isAccessible = true }.get(g) as List<*>
            for (r in roots) {
                val v = r!!.javaClass.getMethod("getView").invoke(r) as android.view.View
                fun walk(x: android.view.View, d: Int) {
                    if (x.javaClass.name.contains("AndroidComposeView")) {
                        val m = x.javaClass.methods.firstOrNull { it.name.startsWith("getHasPendingMeasureOrLayout") }
                        println("DBG root=${v.javaClass.simpleName} cv ${x.width}x${x.height} attached=${x.isAttachedToWindow} layoutReq=${x.isLayoutRequested} pending=${m?.invoke(x)} vis=${x.visibility} wvis=${x.windowVisibility}")
                    }
                    if (x is android.view.ViewGroup) for (k in 0 until x.childCount) walk(x.getChildAt(k), d + 1)
                }
                walk(v, 0)
            }
        }
        val dl = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        println("DBG dialog=$dl showing=${dl?.isShowing} dv=${dl?.window?.decorView?.let { it.width.toString() + "x" + it.height + " att=" + it.isAttachedToWindow + " wvis=" + it.windowVisibility }}")
        dl?.window?.decorView?.let { v ->
            fun walk(x: android.view.View) {
                if (x.javaClass.name.contains("AndroidComposeView")) {
                    val m = x.javaClass.methods.firstOrNull { it.name.startsWith("getHasPendingMeasureOrLayout") }
                    println("DBG dialog cv ${x.width}x${x.height} attached=${x.isAttachedToWindow} layoutReq=${x.isLayoutRequested} pending=${m?.invoke(x)}")
                }
                if (x is android.view.ViewGroup) for (k in 0 until x.childCount) walk(x.getChildAt(k))
            }
            walk(v)
        }
        compose.mainClock.autoAdvance = false
        println("DBG nodesNoAdvance=" + compose.onAllNodesWithText("Edit bookmark").fetchSemanticsNodes().size + " dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog())
        for (k in 0 until 8) {
            compose.mainClock.advanceTimeByFrame()
            ShadowLooper.idleMainLooper()
            val infos = androidx.compose.runtime.Recomposer.runningRecomposers.value
            println("DBG frame $k dialog=${org.robolectric.shadows.ShadowDialog.getLatestDialog()} recomposers=" + infos.map { it.state.toString() + "/" + it.hasPendingWork })
            org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView?.let { v ->
                fun walk(x: android.view.View) {
                    if (x.javaClass.name.contains("AndroidComposeView")) {
                        val m = x.javaClass.methods.firstOrNull { it.name.startsWith("getHasPendingMeasureOrLayout") }
                        println("DBG   dialog cv ${x.width}x${x.height} attached=${x.isAttachedToWindow} layoutReq=${x.isLayoutRequested} pending=${m?.invoke(x)} focus=${x.hasFocus()} wfocus=${x.hasWindowFocus()}")
                    }
                    if (x is android.view.ViewGroup) for (k in 0 until x.childCount) walk(x.getChildAt(k))
                }
                walk(v)
            }
        }
        println("DBG focused=" + compose.onAllNodes(androidx.compose.ui.test.isFocused()).fetchSemanticsNodes().map { it.config })
        sc.close()
    }
}
