/*
 * Checks that PersistentCookieJar keeps cookies sent with Max-Age across jars built over the same
 * application context, keeps session cookies only in the jar that received them, and drops cookies
 * once they expire.
 */
package com.garmeto.gabp.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PersistentCookieJarTest {
    private val url = "http://127.0.0.1/player/".toHttpUrl()
    private fun jar() = PersistentCookieJar(ApplicationProvider.getApplicationContext())
    private fun names(j: PersistentCookieJar) = j.loadForRequest(url).map { it.name }.sorted()

    @Test
    fun persistentCookiesOutliveTheJarUntilTheyExpire() {
        val a = jar()
        // Cookie.parse returns null for a header it cannot read; the !! turns that into a test
        // failure.
        fun set(vararg h: String) = a.saveFromResponse(url, h.map { Cookie.parse(url, it)!! })
        set("sid=1; Max-Age=3600", "short=1; Max-Age=1", "tmp=1", "gone=1; Max-Age=3600")
        set("gone=; Max-Age=0") // sent already expired: a deletion
        // "gone" was removed by the later Max-Age=0 copy of the same name.
        assertEquals(listOf("short", "sid", "tmp"), names(a))
        // A new jar reads only what was stored, so "tmp", which has no Max-Age, is missing.
        assertEquals(listOf("short", "sid"), names(jar())) // a session cookie stays in memory
        val end = System.currentTimeMillis() + 10_000 // the jar reads the wall clock: poll past 1 s
        while ("short" in names(a)) { check(System.currentTimeMillis() < end); Thread.sleep(50) }
        assertEquals(listOf("sid", "tmp"), names(a))
        // Once expired, "short" is gone from storage as well as from memory.
        assertEquals(listOf("sid"), names(jar()))
    }
}
