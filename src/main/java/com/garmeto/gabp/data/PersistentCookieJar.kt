/*
 * Keeps cookies in memory, keyed by name, domain and path, and mirrors persistent ones into
 * SharedPreferences as the response URL and cookie text joined by a newline. Startup reparses that
 * store and drops entries that fail to parse or have expired. The three methods that read or
 * change the cookies are synchronized on the jar.
 */
package com.garmeto.gabp.data

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Persistent CookieJar backed by SharedPreferences.
 * Only persists cookies with an explicit expiry.
 */
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val cookies = mutableMapOf<String, Cookie>()

    init {
        for ((key, value) in prefs.all) {
            // Entries that are not strings or have no newline are skipped and left in storage.
            val raw = value as? String ?: continue
            val nl = raw.indexOf('\n')
            if (nl < 0) continue
            val url = raw.substring(0, nl).toHttpUrlOrNull() ?: continue
            val cookie = Cookie.parse(url, raw.substring(nl + 1))
            if (cookie == null || expired(cookie)) prefs.edit().remove(key).apply() else cookies[key] = cookie
        }
    }

    /**
     * A cookie with the same name, domain and path overwrites the earlier one.
     */
    private fun key(cookie: Cookie) = "${cookie.name}|${cookie.domain}|${cookie.path}"
    /**
     * Session cookies never count as expired.
     */
    private fun expired(cookie: Cookie) =
        cookie.persistent && cookie.expiresAt < System.currentTimeMillis()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val edit = prefs.edit()
        for (cookie in cookies) {
            val k = key(cookie)
            if (expired(cookie)) {
                this.cookies.remove(k)
                edit.remove(k)
            } else {
                this.cookies[k] = cookie
                // Cookie.parse needs the stored URL to validate and default the domain on reload.
                if (cookie.persistent) edit.putString(k, "$url\n$cookie")
                else edit.remove(k)
            }
        }
        edit.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Removes expired cookies from memory only; their stored copies are dropped at the next
        // startup.
        cookies.entries.removeAll { expired(it.value) }
        return cookies.values.filter { it.matches(url) }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        prefs.edit().clear().apply()
    }
}
