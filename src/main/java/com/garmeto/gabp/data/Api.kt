/*
 * Talks to the audiobook server over HTTP and turns its JSON replies into data objects, building
 * every URL from the server address saved in settings. Reads go through get and writes go through
 * post. Both send the request with call and then pass the reply to check. The session cookie lives
 * in the shared cookie jar, and the CSRF token is held in csrf. post fetches a token through
 * session whenever csrf is null and attaches it to the request. Changing server or logging out
 * clears the token, so the next post asks for a new one.
 */
package com.garmeto.gabp.data

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the audiobook server's api.php endpoints, using a cookie session
 * and a CSRF token. Errors are thrown as [ApiException] carrying the server's message.
 */
class Api(context: Context) {

    /**
     * Only the "server" key of this preferences file is read or written here.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Persistent cookie store holding the session. */
    val cookies = PersistentCookieJar(context)

    /**
     * Every request sent through call uses this client, so the cookies stored in the jar go with
     * each API request.
     */
    val http = OkHttpClient.Builder()
        .cookieJar(cookies)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Reply fields that the data classes do not declare are ignored instead of failing the decode.
     */
    val json = Json { ignoreUnknownKeys = true }

    companion object {
        const val LIVE_URL = "https://audiobooks.example/player/"
        const val BETA_URL = "https://audiobooks.example/player/beta/"

        /**
         * Normalize a server URL to a directory URL with a trailing slash.
         * Returns null for blank or unparseable input.
         */
        fun normalizeServer(input: String): String? {
            var s = input.trim()
            if (s.isEmpty()) return null
            if ("://" !in s) s = "https://$s"
            if (!s.endsWith("/")) s += "/"
            return s.toHttpUrlOrNull()?.toString()
        }
    }

    /** Server base URL, persisted in settings; defaults to [LIVE_URL]. */
    var server: String
        get() = prefs.getString("server", null) ?: LIVE_URL
        set(v) {
            // Reads the old value before writing, and clears the token only when the address
            // really changes, so saving the same address keeps the session token.
            val old = server
            if (v != old) {
                csrf = null // token belongs to the previous server
            }
            prefs.edit().putString("server", v).apply()
        }

    /** CSRF token for the current session (issued by /api.php?action=session). */
    @Volatile
    var csrf: String? = null

    /**
     * If the stored string does not parse as a URL, requests go to LIVE_URL instead.
     */
    private val base: HttpUrl
        get() = server.toHttpUrlOrNull() ?: LIVE_URL.toHttpUrl()

    private fun apiUrl(action: String, params: Map<String, String> = emptyMap()): HttpUrl {
        val b = base.newBuilder().addPathSegment("api.php").addQueryParameter("action", action)
        // The parameters are added in the map's own order, and HttpUrl encodes them.
        for ((k, v) in params) b.addQueryParameter(k, v)
        return b.build()
    }

    /** Cover URL for a book (f=2). */
    fun bookCoverUrl(b: Book) = apiUrl("cover", mapOf("id" to b.id, "v" to b.added.toString(), "f" to "2")).toString()

    /** Cover URL keyed by [key]; [v] is added only when non-empty. */
    fun coverUrl(key: String, id: String, v: String): HttpUrl {
        // An empty v is left out, so the URL then has only the key and "f".
        val p = if (v.isEmpty()) mapOf(key to id, "f" to "2") else mapOf(key to id, "f" to "2", "v" to v)
        return apiUrl("cover", p)
    }

    fun colCoverUrl(c: Collection) = apiUrl("cover", mapOf("cid" to c.id, "f" to "2")).toString()

    /** Streaming URL for a book; [part] is added only when positive. */
    fun streamUrl(id: String, part: Int = 0): String {
        val b = base.newBuilder().addPathSegment("stream.php").addQueryParameter("id", id)
        if (part > 0) b.addQueryParameter("part", part.toString())
        return b.build().toString()
    }

    // ---- core calls --------------------------------------------------------------

    private suspend fun call(req: Request): Pair<Int, JsonObject> = withContext(Dispatchers.IO) {
        val res = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            // Connection failures carry code 0, which no HTTP status uses, so callers can tell
            // them apart.
            throw ApiException("Network error — check your connection.", 0)
        }
        res.use {
            val text = it.body?.string().orEmpty()
            // A body that does not parse, or that parses to something other than an object, gives
            // "Server error" with the HTTP status.
            val obj = try {
                json.parseToJsonElement(text) as? JsonObject
            } catch (e: Exception) {
                null
            } ?: throw ApiException("Server error (${it.code}).", it.code)
            it.code to obj
        }
    }

    private fun check(status: Int, obj: JsonObject): JsonObject {
        // A reply counts as a success only if the status is 2xx and "ok" is the JSON value true.
        // For example, a 200 reply with ok false still throws, using the "error" text or "Request
        // failed (200).".
        val ok = (obj["ok"] as? JsonPrimitive)?.booleanOrNull == true
        if (status !in 200..299 || !ok) {
            throw ApiException((obj["error"] as? JsonPrimitive)?.contentOrNull ?: "Request failed ($status).", status)
        }
        return obj
    }

    suspend fun get(action: String, params: Map<String, String> = emptyMap()): JsonObject {
        val req = Request.Builder().url(apiUrl(action, params)).header("Accept", "application/json").build()
        val (status, obj) = call(req)
        return check(status, obj)
    }

    suspend fun post(action: String, body: Map<String, JsonElement> = emptyMap(), retried: Boolean = false): JsonObject {
        val tok = csrf ?: session().csrf
        // The token is added last, so a "csrf" key passed in by the caller is replaced by the
        // current token.
        val payload = JsonObject(body + mapOf("csrf" to JsonPrimitive(tok)))
        val req = Request.Builder()
            .url(apiUrl(action))
            .header("Accept", "application/json")
            .header("X-CSRF-Token", tok)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val (status, obj) = call(req)
        try {
            return check(status, obj)
        } catch (e: ApiException) {
            // An expired session (403): refresh the token once and retry.
            if (status == 403 && !retried && (e.message?.contains("session expired", true) == true)) {
                csrf = null
                session()
                return post(action, body, retried = true)
            }
            throw e
        }
    }

    /**
     * Decodes a whole reply object into T with the serializer for T.
     */
    private inline fun <reified T> decode(obj: JsonObject): T =
        json.decodeFromJsonElement(kotlinx.serialization.serializer<T>(), obj)

    // ---- endpoints ---------------------------------------------------------------

    suspend fun session(): SessionPayload {
        val s = decode<SessionPayload>(get("session"))
        // Any call to session also replaces the stored token as a side effect.
        csrf = s.csrf
        return s
    }

    suspend fun login(username: String, password: String): SessionPayload {
        if (csrf == null) session()
        val s = decode<SessionPayload>(
            post(
                "login",
                mapOf(
                    "username" to JsonPrimitive(username),
                    "password" to JsonPrimitive(password),
                )
            )
        )
        // The login reply brings a new token, which replaces the one issued before login.
        csrf = s.csrf
        return s
    }

    suspend fun logout() {
        try {
            // The finally block clears the local token and cookies even when the server call
            // fails, so the app is always logged out locally.
            post("logout")
        } finally {
            csrf = null
            cookies.clear()
        }
    }

    suspend fun setPassword(new: String) {
        post("password", mapOf("new" to JsonPrimitive(new)))
    }

    /**
     * The whole reply object is decoded as the Library.
     */
    suspend fun library(): Library = decode(get("library"))

    suspend fun book(id: String): BookResponse = decode(get("book", mapOf("id" to id)))

    suspend fun bookmarkAdd(id: String, t: Double, title: String, note: String): Bookmark {
        val o = post(
            "bookmark_add",
            mapOf(
                "id" to JsonPrimitive(id),
                "t" to JsonPrimitive(t),
                "title" to JsonPrimitive(title),
                "note" to JsonPrimitive(note),
            )
        )
        // Only the "bookmark" field of the reply is decoded. If that field is missing, an
        // ApiException with code 0 is thrown.
        return json.decodeFromJsonElement(
            kotlinx.serialization.serializer<Bookmark>(),
            o["bookmark"] ?: throw ApiException("Bad server reply.", 0)
        )
    }

    suspend fun bookmarkUpdate(id: String, bm: String, t: Double, title: String, note: String): Bookmark {
        val o = post(
            "bookmark_update",
            mapOf(
                "id" to JsonPrimitive(id),
                "bm" to JsonPrimitive(bm),
                "t" to JsonPrimitive(t),
                "title" to JsonPrimitive(title),
                "note" to JsonPrimitive(note),
            )
        )
        return json.decodeFromJsonElement(
            kotlinx.serialization.serializer<Bookmark>(),
            o["bookmark"] ?: throw ApiException("Bad server reply.", 0)
        )
    }

    suspend fun bookmarkDelete(id: String, bm: String) {
        // Nothing is returned. Server errors still come through as the ApiException thrown by
        // check.
        post("bookmark_delete", mapOf("id" to JsonPrimitive(id), "bm" to JsonPrimitive(bm)))
    }
}
