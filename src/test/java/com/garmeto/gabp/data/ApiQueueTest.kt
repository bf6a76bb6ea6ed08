/*
 * Tests the Api client and the offline queue against a small local HTTP responder rather than the
 * full stub server. Responder records each request's action, X-CSRF-Token header and JSON body in
 * arrival order, and answers through a reply function the test can swap at any time. ApiQueueBase
 * points app.api at the responder with the CSRF token "t" when the test instance is built, and
 * stops the responder after each test. ApiTest covers error mapping, the one retry after an
 * expired session, and server address normalising. OfflineQueueTest covers how progress entries
 * fold, flush order, which statuses stop a flush and which drop an op, and how queued ops overlay
 * cached data.
 */
package com.garmeto.gabp.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garmeto.gabp.AppTestBase
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Parses text into a JsonObject; text that is not a JSON object throws, which fails the test.
 */
private fun o(s: String) = Json.parseToJsonElement(s).jsonObject
/**
 * getValue throws when the key is absent, so reading a number also checks that the key is present.
 */
private fun JsonObject.num(k: String) = getValue(k).jsonPrimitive.double

/** A local api.php that answers each call with [reply] (status, body) and records the calls in order. */
internal class Responder {
    /**
     * token is null when the request carried no X-CSRF-Token header.
     */
    class Call(val action: String, val token: String?, val body: JsonObject)
    /**
     * A copy-on-write list, because the server thread appends while the test thread reads and
     * clears.
     */
    val calls = CopyOnWriteArrayList<Call>()
    /**
     * Volatile so that a reply swapped in by the test is seen by the server thread. The default
     * answer is ok with a bookmark id of "srv1", which is what a bookmark_add hands back as its
     * server id.
     */
    @Volatile var reply: (String) -> Pair<Int, String> = { 200 to """{"ok":true,"bookmark":{"id":"srv1"}}""" }
    /**
     * Port 0 binds a free port; backlog 0 leaves the system default.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val text = ex.requestBody.readBytes().decodeToString()
            // Takes the text between "action=" and the next '&', so "action=progress&x=1" gives
            // "progress".
            val action = ex.requestURI.query.substringAfter("action=").substringBefore('&')
            // A request without a body, such as a GET, is recorded with an empty object so that
            // every Call has a body.
            calls += Call(action, ex.requestHeaders.getFirst("X-CSRF-Token"), if (text.isEmpty()) JsonObject(emptyMap()) else o(text))
            val (code, body) = reply(action)
            // The length is sent before the bytes are written, and close ends the exchange.
            val b = body.toByteArray(); ex.sendResponseHeaders(code, b.size.toLong()); ex.responseBody.write(b); ex.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}/"
    fun stop() = http.stop(0)
}

/**
 * The init block runs as each test instance is created, so every test starts with app.api aimed at
 * its own fresh responder.
 */
internal abstract class ApiQueueBase : AppTestBase() {
    val r = Responder()
    init { app.api.server = r.url; app.api.csrf = "t" }
    @After fun stopResponder() = r.stop()
}

@RunWith(AndroidJUnit4::class)
internal class ApiTest : ApiQueueBase() {
    /**
     * Runs the block and returns the ApiException it throws; if the block finishes without
     * throwing, the test fails with "no ApiException".
     */
    private fun failure(block: suspend () -> Unit) =
        runBlocking { try { block(); null } catch (e: ApiException) { e } } ?: throw AssertionError("no ApiException")

    @Test
    fun okFalseWithA2xxStatusAndANetworkFailureAreErrors() {
        // A 200 reply with ok false must still throw, carrying the server's error text and the
        // HTTP status.
        r.reply = { 200 to """{"ok":false,"error":"Not today."}""" }
        val e = failure { app.api.get("library") }
        assertEquals("Not today." to 200, e.message to e.status)
        // Once the responder is stopped, the connection fails, and that network failure is
        // expected to show as status 0.
        r.stop()
        assertEquals(0, failure { app.api.library() }.status)
    }

    @Test
    fun expiredSessionIsRetriedOnceWithAFreshToken() {
        // Every action except session gets the expired-session 403; session hands out the new
        // token "new".
        r.reply = { a -> if (a == "session") 200 to """{"ok":true,"csrf":"new"}""" else 403 to """{"ok":false,"error":"Your session expired."}""" }
        assertEquals(403, failure { app.api.post("settings") }.status)
        // Expected order: the post with token t, one session call sent without a token, then one
        // retry with "new". The retry's 403 reaches the caller, so there is no second retry.
        assertEquals(listOf("settings t", "session null", "settings new"), r.calls.map { "${it.action} ${it.token}" })
        // Any other 403 is not retried.
        r.calls.clear(); r.reply = { 403 to """{"ok":false,"error":"Forbidden."}""" }
        failure { app.api.post("settings") }
        assertEquals(1, r.calls.size)
    }

    @Test
    fun normalizeServer() {
        // Surrounding spaces are trimmed, https is added when no scheme is given, and a trailing
        // slash is added.
        assertEquals("https://audiobooks.example/player/", Api.normalizeServer("  audiobooks.example/player "))
        assertEquals("http://127.0.0.1:8080/", Api.normalizeServer("http://127.0.0.1:8080"))
        // The scheme and host are lowercased, while the path keeps its case.
        assertEquals("https://example.com/a/", Api.normalizeServer("HTTPS://Example.COM/a/"))
        // Blank input, a scheme other than http(s), and a host with a space all give null.
        for (bad in listOf("", "   ", "ftp://example.com", "no such host")) assertNull(bad, Api.normalizeServer(bad))
    }
}

@RunWith(AndroidJUnit4::class)
internal class OfflineQueueTest : ApiQueueBase() {
    private val q get() = app.offline

    @Test
    fun progressFoldsUpToAnHourAndOpsFlushInOrderWithLocalIdsRekeyed() {
        // Holds the bookmark_add reply, so the later ops queue up behind an add that is already in
        // flight.
        val gate = CountDownLatch(1)
        r.reply = { a -> if (a == "bookmark_add") gate.await(10, TimeUnit.SECONDS); 200 to """{"ok":true,"bookmark":{"id":"srv1"}}""" }
        var added = ""
        q.onBookmarkAdded = { _, tmp, bm -> added = "$tmp>${bm.id}" }
        // Returns the local temporary id, which the later update uses as its bm.
        val tmp = q.enqueueBookmark("bm_add", o("""{"id":"fox","t":5}"""))!!
        q.flush() // the add is on the wire, held until the gate opens
        // The second entry folds into this one: pos takes the latest value (20), listened sums
        // 3000 + 500 = 3500, finished stays 1 once set, and the ch maps merge by key.
        q.enqueueProgress(o("""{"id":"fox","pos":10,"listened":3000,"finished":1,"ch":{"0":[10,0.2]}}"""))
        q.enqueueProgress(o("""{"id":"fox","pos":20,"listened":500,"finished":0,"ch":{"0":[20,0.4],"60":[70,0.1]}}"""))
        // 3500 + 200 = 3700 would pass the 3600 s cap, so this entry starts a new op with listened
        // 200.
        q.enqueueProgress(o("""{"id":"fox","pos":30,"listened":200}""")) // 3700 s would pass the cap
        q.enqueueBookmark("bm_update", o("""{"id":"fox","bm":"$tmp","t":7,"title":"B"}"""))
        // The in-flight add, two progress ops and the update make four.
        assertEquals(4, q.pendingCount)
        gate.countDown()
        until { q.pendingCount == 0 }
        assertEquals(listOf("bookmark_add", "progress", "progress", "bookmark_update"), r.calls.map { it.action })
        val folded = r.calls[1].body
        assertEquals(listOf(20.0, 3500.0, 1.0), listOf("pos", "listened", "finished").map { folded.num(it) })
        assertEquals(o("""{"0":[20,0.4],"60":[70,0.1]}"""), folded["ch"])
        assertEquals(200.0, r.calls[2].body.num("listened"), 0.0)
        // The update's bm was rewritten from the temporary id to the server's "srv1" before it was
        // sent.
        assertEquals("srv1", r.calls[3].body.getValue("bm").jsonPrimitive.content)
        assertEquals("$tmp>srv1", added)
    }

    @Test
    fun status401And5xxStopTheFlushOtherClientErrorsDropTheOp() {
        val failNext = AtomicInteger()
        // getAndSet(0) makes only the first progress call after each set() fail; all later calls
        // succeed.
        r.reply = { a ->
            val c = if (a == "progress") failNext.getAndSet(0) else 0
            if (c == 0) 200 to """{"ok":true}""" else c to (if (c >= 500) "busy" else """{"ok":false,"error":"no"}""")
        }
        for ((code, stops) in listOf(401 to true, 503 to true, 404 to false, 400 to false)) {
            r.calls.clear(); failNext.set(code)
            q.enqueueProgress(o("""{"id":"a","pos":1,"listened":1}"""))
            q.enqueueProgress(o("""{"id":"b","pos":1,"listened":1}"""))
            // Flush is called again on each poll, because a stopped flush leaves the failed op
            // queued for the next one.
            until { q.flush(); q.pendingCount == 0 }
            // Status 401 or 5xx stops the flush and keeps op a queued, so a is sent twice ("a a
            // b"). Status 400 or 404 drops a and carries on with b ("a b").
            assertEquals("status $code", if (stops) "a a b" else "a b", r.calls.joinToString(" ") { it.body.getValue("id").jsonPrimitive.content })
        }
    }

    @Test
    fun applyPendingOverlaysQueuedOpsOnLibraryAndBook() {
        r.stop() // unreachable: everything stays queued
        q.enqueueProgress(o("""{"id":"fox","pos":40,"dur":0,"listened":1,"ch":{"60":[70,0.2]}}"""))
        q.enqueueProgress(o("""{"id":"lamp","pos":12,"dur":240,"listened":1,"finished":1}"""))
        val tmp = q.enqueueBookmark("bm_add", o("""{"id":"fox","t":30,"title":" "}"""))
        q.enqueueBookmark("bm_update", o("""{"id":"fox","bm":"b1","t":90,"title":"New"}"""))
        q.enqueueBookmark("bm_delete", o("""{"id":"fox","bm":"b2"}"""))
        q.enqueueBookmark("bm_delete", o("""{"id":"lamp","bm":"b1"}"""))

        // fox takes pos 40 from the queue but keeps dur 180, because the queued dur is 0, and
        // stays finished. lamp exists only in the queue and comes out at 12 s of 240 s, finished.
        val lib = q.applyPending(Library(progress = mapOf("fox" to Progress(pos = 10.0, dur = 180.0, finished = true))))
        assertEquals(Triple(40.0, 180.0, true), lib.progress.getValue("fox").let { Triple(it.pos, it.dur, it.finished) })
        assertEquals(Triple(12.0, 240.0, true), lib.progress.getValue("lamp").let { Triple(it.pos, it.dur, it.finished) })

        val cached = BookResponse(Book("fox", "Fox"), Progress(pos = 10.0), listOf(Bookmark("b1", 50.0, "Old"), Bookmark("b2", 80.0, "Gone")),
            mapOf("0" to listOf(60.0, 1.0)))
        // The add with a blank title appears as "Bookmark" at 30 s under its temporary id. b1
        // moves to 90 s as "New", b2 is removed, and the delete for lamp's b1 leaves fox's b1
        // alone. The result is sorted by time, and applying the overlay twice adds no duplicate.
        val book = q.applyPending(q.applyPending(cached)) // applying twice adds nothing twice
        assertEquals(listOf("$tmp 30.0 Bookmark", "b1 90.0 New"), book.bookmarks.map { "${it.id} ${it.t} ${it.title}" })
        assertEquals(40.0, book.progress!!.pos, 0.0)
        assertEquals(setOf("0", "60"), book.chprog.keys)
    }
}
