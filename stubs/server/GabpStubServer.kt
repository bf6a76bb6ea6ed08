// A small stand-in for the app's audiobook server (api.php and stream.php), for tests and the
// start command. It reads its library from library.json and its one cover from cover.png, both in
// the data directory: the constructor's dir, else the system property "gabp.stub.dir", else
// "stubs/server" relative to the working directory (the project root). Users, sessions, progress,
// bookmarks and settings live in memory, one set per server instance. Audio is generated: 16-bit
// mono 8 kHz WAV, one file per book part, as long as that part. Needs only the JDK and
// kotlinx-serialization-json.
package com.garmeto.gabp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * In-memory audiobook server on 127.0.0.1:[port] (0 picks a free port). Accounts: "ada" /
 * "secret1", and "bob" / "bobpass1" who must change his password. [stop] then [start] brings the
 * server back on the same port with its state kept, so tests can make it unreachable for a while.
 */
class GabpStubServer(
    port: Int = 0,
    dir: File = File(System.getProperty("gabp.stub.dir") ?: "stubs/server"),
) {
    private class User(val id: String, val username: String, val name: String, var password: String,
                       val role: String, val canDownload: Boolean, var mustChange: Boolean) {
        var settings = JsonObject(emptyMap())
    }
    private class Session(val id: String, var user: User?, val csrf: String)
    private class Prog(var pos: Double, var dur: Double, var finished: Boolean, val started: Double, var updated: Double)
    private class Mark(val id: String, var t: Double, var title: String, var note: String?, val created: Double)
    private class Fail(val code: Int, msg: String) : Exception(msg)

    private val lock = Any()
    private val rnd = SecureRandom()
    private val users = listOf(
        User("1", "ada", "Ada Lovelace", "secret1", "admin", true, false),
        User("2", "bob", "Bob Stone", "bobpass1", "user", false, true),
    ).associateBy { it.username }
    private val sessions = HashMap<String, Session>()
    private val progress = HashMap<Pair<String, String>, Prog>()            // (user id, book id)
    private val chprog = HashMap<Pair<String, String>, MutableMap<String, JsonElement>>()
    private val marks = HashMap<Pair<String, String>, MutableList<Mark>>()
    private var markSeq = 0

    private val cover = File(dir, "cover.png").readBytes()
    private val collections = ArrayList<JsonObject>()
    /** Full books (with chapters, parts and desc), with cid, dur, nParts, partDurs, size and chapterCount derived. */
    private val books = LinkedHashMap<String, JsonObject>()

    init {
        val root = Json.parseToJsonElement(File(dir, "library.json").readText()).jsonObject
        for (c in root.getValue("collections").jsonArray.map { it.jsonObject }) {
            val ids = ArrayList<JsonPrimitive>()
            for (b in c.getValue("books").jsonArray.map { it.jsonObject }) {
                val durs = b["parts"]?.jsonArray?.map { it.jsonObject.num("dur") ?: 0.0 } ?: listOf(b.num("dur") ?: 0.0)
                val id = b.str("id")!!
                books[id] = JsonObject(b + jo(
                    "cid" to c["id"], "dur" to durs.sum(), "nParts" to durs.size, "format" to "wav",
                    "size" to durs.sumOf { 44 + samples(it) * 2 }, "chapterCount" to (b["chapters"]?.jsonArray?.size ?: 0),
                ) + (if (durs.size > 1) jo("partDurs" to JsonArray(durs.map(::JsonPrimitive))) else emptyMap()))
                ids += JsonPrimitive(id)
            }
            collections += JsonObject(c + ("books" to JsonArray(ids)))
        }
    }

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var bound = port

    /** Base URL with a trailing slash, e.g. "http://127.0.0.1:41234/"; known once started. */
    val url: String
        get() {
            check(bound > 0) { "server not started" }
            return "http://127.0.0.1:$bound/"
        }

    fun start(): Unit = synchronized(lock) {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), bound), 0)
        s.createContext("/api.php") { ex -> serve(ex) { api(ex) } }
        s.createContext("/stream.php") { ex -> serve(ex) { stream(ex) } }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "gabp-stub").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        bound = s.address.port
        server = s
    }

    fun stop(): Unit = synchronized(lock) {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    // ---- plumbing ----------------------------------------------------------------

    private fun serve(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Fail) {
            json(ex, e.code, fail(e.message))
        } catch (_: java.io.IOException) {
            // client went away mid-body
        } catch (e: Exception) {
            runCatching { json(ex, 500, fail("Server error: $e")) }
        } finally {
            ex.close()
        }
    }

    private fun fail(msg: String?) = jo("ok" to false, "error" to msg)

    private fun json(ex: HttpExchange, code: Int, obj: JsonObject) {
        val bytes = obj.toString().toByteArray()
        ex.responseHeaders["Content-Type"] = "application/json; charset=utf-8"
        ex.responseHeaders["Cache-Control"] = "no-store"
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    /** The caller's session from its cookie (plain, or RFC 2965 style with quotes); call with [lock] held. */
    private fun session(ex: HttpExchange): Session? =
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';', ',') }.map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.let { sessions[it.substringAfter('=').trim('"')] }

    private fun signedIn(ex: HttpExchange) = synchronized(lock) { session(ex)?.user } ?: throw Fail(401, "Please sign in.")

    private fun newSession(ex: HttpExchange, user: User?): Session {
        val s = Session(token(), user, token())
        sessions[s.id] = s
        ex.responseHeaders.add("Set-Cookie", "$COOKIE=${s.id}; Path=/; Max-Age=2592000; HttpOnly; SameSite=Lax")
        return s
    }

    private fun token() = ByteArray(16).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun now() = System.currentTimeMillis() / 1000.0

    // ---- api.php -----------------------------------------------------------------

    private fun api(ex: HttpExchange) {
        val q = query(ex)
        val action = q["action"].orEmpty()
        if (action == "cover") return coverImage(ex, q)
        val isPost = action in POSTS
        if (!isPost && action !in GETS) throw Fail(400, "Unknown action.")
        if (isPost != (ex.requestMethod == "POST")) throw Fail(405, "Use ${if (isPost) "POST" else "GET"} for $action.")
        val body = if (!isPost) JsonObject(emptyMap()) else
            runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
                .getOrElse { throw Fail(400, "Bad request body.") }
        val out = synchronized(lock) { act(ex, action, q, body) }
        json(ex, 200, JsonObject(jo("ok" to true) + out))
    }

    private fun act(ex: HttpExchange, action: String, q: Map<String, String>, body: JsonObject): JsonObject {
        val s = session(ex)
        if (action == "session") return sessionJson(s ?: newSession(ex, null))
        if (action in POSTS) {
            val sent = listOfNotNull(ex.requestHeaders.getFirst("X-CSRF-Token"), body.str("csrf"))
            if (s == null || sent.isEmpty() || sent.any { it != s.csrf }) throw Fail(403, "Your session expired. Please try again.")
        }
        when (action) {
            "login" -> {
                val u = users[body.str("username").orEmpty().trim()]
                if (u == null || u.password != body.str("password")) throw Fail(401, "Wrong username or password.")
                sessions.remove(s!!.id)
                return sessionJson(newSession(ex, u))
            }
            "logout" -> {
                sessions.remove(s!!.id)
                ex.responseHeaders.add("Set-Cookie", "$COOKIE=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax")
                return jo()
            }
        }
        val u = s?.user ?: throw Fail(401, "Please sign in.")
        when (action) {
            "password" -> {
                val new = body.str("new").orEmpty()
                if (new.length < 6) throw Fail(400, "The password must be at least 6 characters.")
                u.password = new; u.mustChange = false
                return jo()
            }
            "settings" -> {
                val set = body["settings"] as? JsonObject ?: throw Fail(400, "No settings given.")
                u.settings = JsonObject(u.settings + set)
                return jo()
            }
            "library" -> return jo(
                "collections" to JsonArray(collections),
                "books" to JsonObject(books.mapValues { (_, b) -> JsonObject(b - setOf("chapters", "parts", "desc")) }),
                "progress" to JsonObject(progress.filterKeys { it.first == u.id }.mapKeys { it.key.second }.mapValues { it.value.json() }),
                "bmCounts" to jo(*marks.filter { it.key.first == u.id && it.value.isNotEmpty() }.map { it.key.second to it.value.size }.toTypedArray()),
            )
        }
        val id = (if (action == "book") q["id"] else body.str("id")).orEmpty()
        val book = books[id] ?: throw Fail(404, "Book not found.")
        val key = u.id to id
        val list = marks.getOrPut(key) { mutableListOf() }
        fun mark(bm: String) = list.find { it.id == bm } ?: throw Fail(404, "Bookmark not found.")
        fun edit(m: Mark): JsonObject {
            m.t = (body.num("t") ?: m.t).coerceAtLeast(0.0)
            m.title = body.str("title")?.trim()?.ifEmpty { null } ?: "Bookmark"
            m.note = body.str("note")
            list.sortBy { it.t }
            return jo("bookmark" to m.json())
        }
        return when (action) {
            "book" -> jo("book" to book, "progress" to progress[key]?.json(),
                "bookmarks" to JsonArray(list.map { it.json() }), "chprog" to JsonObject(chprog[key].orEmpty()))
            "bookmark_add" -> edit(Mark("bm${++markSeq}", 0.0, "", null, now()).also { list += it })
            "bookmark_update" -> edit(mark(body.str("bm").orEmpty()))
            "bookmark_delete" -> { list.remove(mark(body.str("bm").orEmpty())); jo() }
            else -> { // progress
                val t = now()
                val p = progress.getOrPut(key) { Prog(0.0, book.num("dur") ?: 0.0, false, t, t) }
                p.pos = (body.num("pos") ?: p.pos).coerceAtLeast(0.0)
                body.num("dur")?.takeIf { it > 0 }?.let { p.dur = it }
                p.finished = p.finished || body.flag("finished")
                p.updated = t
                (body["ch"] as? JsonObject)?.let { chprog.getOrPut(key) { mutableMapOf() }.putAll(it) }
                jo("progress" to p.json())
            }
        }
    }

    private fun sessionJson(s: Session) = jo(
        "user" to s.user?.run {
            jo("id" to id, "username" to username, "name" to name, "role" to role, "canDownload" to canDownload,
                "mustChange" to mustChange, "settings" to settings)
        },
        "csrf" to s.csrf, "setup" to false, "appName" to APP_NAME,
    )

    private fun Prog.json() = jo("pos" to pos, "dur" to dur, "finished" to finished, "started" to started, "updated" to updated)
    private fun Mark.json() = jo("id" to id, "t" to t, "title" to title, "note" to note, "created" to created)

    /** `api.php?action=cover&id=<book>` or `&cid=<collection>`; f and v are accepted and ignored. */
    private fun coverImage(ex: HttpExchange, q: Map<String, String>) {
        signedIn(ex)
        val has = q["id"]?.let { books[it]?.flag("cover") } ?: q["cid"]?.let { c -> collections.find { it.str("id") == c }?.flag("image") }
        if (has != true) throw Fail(404, "No cover.")
        ex.responseHeaders["Content-Type"] = "image/png"
        ex.responseHeaders["Cache-Control"] = "private, max-age=86400"
        ex.sendResponseHeaders(200, cover.size.toLong())
        ex.responseBody.write(cover)
    }

    // ---- stream.php --------------------------------------------------------------

    /**
     * `stream.php?id=<book>[&part=<i>][&dl=1]`: part is the 0-based part index, as Api.streamUrl
     * builds it (left out for part 0). Honours a single `Range: bytes=` request.
     */
    private fun stream(ex: HttpExchange) {
        signedIn(ex)
        val q = query(ex)
        val book = books[q["id"].orEmpty()] ?: throw Fail(404, "Book not found.")
        val durs = book["partDurs"]?.jsonArray?.map { it.jsonPrimitive.double } ?: listOf(book.num("dur") ?: 0.0)
        val part = q["part"]?.let { it.toIntOrNull() ?: -1 } ?: 0
        val samples = samples(durs.getOrNull(part) ?: throw Fail(404, "No such part."))
        val total = 44 + samples * 2
        val h = ex.responseHeaders
        h["Content-Type"] = "audio/wav"
        h["Accept-Ranges"] = "bytes"
        if (q["dl"] == "1") h["Content-Disposition"] = "attachment; filename=\"${q["id"]}-$part.wav\""
        // "bytes=a-b", "bytes=a-" or "bytes=-n"; anything else (e.g. several ranges) gets the whole file.
        val r = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
            ?.groupValues?.takeIf { it[1] + it[2] != "" }
        var from = 0L; var to = total - 1
        if (r != null) {
            if (r[1].isEmpty()) from = maxOf(0, total - (r[2].toLongOrNull() ?: total))
            else { from = r[1].toLongOrNull() ?: total; if (r[2].isNotEmpty()) to = minOf(r[2].toLongOrNull() ?: to, to) }
            if (from > to) {
                h["Content-Range"] = "bytes */$total"
                return ex.sendResponseHeaders(416, -1)
            }
            h["Content-Range"] = "bytes $from-$to/$total"
        }
        ex.sendResponseHeaders(if (r != null) 206 else 200, to - from + 1)
        ex.responseBody.use { writeWav(it, samples, from, to - from + 1) }
    }

    private fun writeWav(out: OutputStream, samples: Long, from: Long, len: Long) {
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt((36 + samples * 2).toInt()); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt((samples * 2).toInt())
        }.array()
        var p = from; var left = len
        if (p < 44) {
            val n = minOf(44 - p, left).toInt()
            out.write(head, p.toInt(), n); p += n; left -= n
        }
        while (left > 0) {
            val off = ((p - 44) % TONE_PERIOD).toInt()
            val n = minOf(left, (TONE.size - off).toLong()).toInt()
            out.write(TONE, off, n); p += n; left -= n
        }
    }

    companion object {
        const val COOKIE = "GABPSESSID"
        const val APP_NAME = "GABP Stub"
        private const val RATE = 8000
        private val POSTS = setOf("login", "logout", "password", "progress", "settings", "bookmark_add", "bookmark_update", "bookmark_delete")
        private val GETS = setOf("session", "library", "book")

        /** A quiet 400 Hz tone: one period is 20 samples (40 bytes), repeated to fill 64000 bytes. */
        private const val TONE_PERIOD = 40
        private val TONE = ByteBuffer.allocate(64000).order(ByteOrder.LITTLE_ENDIAN).apply {
            for (i in 0 until 32000) putShort((600 * sin(2 * PI * (i % 20) / 20)).roundToLong().toInt().toShort())
        }.array()

        private fun samples(dur: Double) = (dur * RATE).roundToLong()

        /** A JSON object from pairs whose values are JSON elements, strings, numbers, booleans or null. */
        private fun jo(vararg p: Pair<String, Any?>) = JsonObject(p.associate { (k, v) ->
            k to when (v) {
                null -> JsonNull
                is JsonElement -> v
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        })

        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
        /** A JSON boolean, or any non-zero number, counts as true. */
        private fun JsonObject.flag(k: String) = (this[k] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.doubleOrNull?.let { d -> d != 0.0 } } ?: false
    }
}

/** Starts a server on args[0] (default 0: any free port) and prints its URL. */
fun main(args: Array<String>) {
    val s = GabpStubServer(args.getOrNull(0)?.toInt() ?: 0)
    s.start()
    println(s.url)
}
