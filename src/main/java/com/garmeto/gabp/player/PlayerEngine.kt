/*
 * Wraps an ExoPlayer for audiobooks that may be split into several audio parts, and maps between
 * one book-wide timeline and per-part positions through the offs and partDurs tables. Loading a
 * book builds one media item per part and seeks to the saved position. It then fetches chapters
 * and per-chapter progress in a coroutine that checks loadGen so it drops stale results. While
 * playing, a 500 ms loop calls tick, refresh and sleepTick: tick credits listened seconds, updates
 * chapter progress and saves on an interval. saveProgress turns that state into a queued body for
 * Offline and updates the in-memory library at the same moment. The sleep timer either counts down
 * playing time or stops at a chapter end, and it lowers the volume as the end nears.
 */
package com.garmeto.gabp.player

import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.garmeto.gabp.data.Api
import com.garmeto.gabp.data.ApiException
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.CH_DONE
import com.garmeto.gabp.data.Chapter
import com.garmeto.gabp.data.Downloads
import com.garmeto.gabp.data.Library
import com.garmeto.gabp.data.Offline
import com.garmeto.gabp.data.Progress
import com.garmeto.gabp.ui.fmtTime
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Playback engine: the ExoPlayer instance, progress tracking (multi-part offsets,
 * listening time, per-chapter progress) and the sleep timer.
 */
class PlayerEngine(
    private val ctx: Context,
    private val api: Api,
    private val offline: Offline,
    private val downloads: Downloads,
) {
    /**
     * Streaming reads through downloads.cache, so parts already cached play from disk. Passing
     * true with the audio attributes hands audio focus to ExoPlayer, and WAKE_MODE_NETWORK keeps
     * the CPU and Wi‑Fi awake while it plays.
     */
    val exo: ExoPlayer = ExoPlayer.Builder(ctx)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                CacheDataSource.Factory()
                    .setCache(downloads.cache)
                    .setUpstreamDataSourceFactory(OkHttpDataSource.Factory(api.http))
                    .setCacheWriteDataSinkFactory(null), // streaming never writes to the cache
            )
        )
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(),
            true,
        )
        .setHandleAudioBecomingNoisy(true)
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .build()
    // The player exposed to the media session; transport commands go through the engine.
    val sessionPlayer: Player = object : ForwardingPlayer(exo) {
        // A session play takes the engine path. A notification or headset press therefore replays
        // after the end, applies smart rewind and prepares an idle player, while every other
        // command still goes straight to exo.
        override fun play() { this@PlayerEngine.play() }
        override fun pause() { this@PlayerEngine.pause() }
    }

    /**
     * Server settings as raw JSON, read through setting and flag. changeSetting and setSpeed
     * change it locally before the post completes.
     */
    var settings by mutableStateOf(JsonObject(emptyMap()))
    /**
     * In-memory library whose progress map is replaced by copy on each save, on end of book and on
     * Offline updates.
     */
    var lib: Library? = null
    var book by mutableStateOf<Book?>(null); private set
    var chapters by mutableStateOf<List<Chapter>>(emptyList()); private set
    /**
     * position and duration are Compose snapshots written by refresh and seekTo; pos and dur below
     * are the live values computed from the player.
     */
    var position by mutableDoubleStateOf(0.0); private set
    var duration by mutableDoubleStateOf(0.0); private set
    var playing by mutableStateOf(false); private set
    var buffering by mutableStateOf(false); private set
    var speed by mutableFloatStateOf(1f); private set
    /**
     * Stays -1 while the book has no chapters, because chapterIndex returns -1 then.
     */
    var chapterIdx by mutableIntStateOf(-1); private set
    /** Message line for the UI. Each post bumps [messagePosts], the snackbar's key. */
    var message: String? = null
        set(v) { field = v; if (v != null) messagePosts++ }
    /**
     * Incremented by the message setter on every non-null post, so an identical text shown twice
     * still changes the key.
     */
    var messagePosts by mutableIntStateOf(0); private set
    /** Tap-to-apply action for [message] (e.g. the "+15 min" after a sleep fire). */
    var messageAction: Pair<String, () -> Unit>? = null
    var sleepLabel: String? by mutableStateOf<String?>(null); private set
    var skipSilence by mutableStateOf(false); private set

    /** Called with fresh progress after a local save or a progress update from [Offline]. */
    var onSaved: ((String, Progress, Map<String, List<Double>>) -> Unit)? = null

    // ── multi-part ──
    private var offs = listOf(0.0)
    /**
     * One length in seconds per part. For a multi-part book their sum is the book duration, and
     * unknown lengths hold 0 until measurePart corrects them.
     */
    private var partDurs = mutableListOf<Double>()
    /**
     * Keyed by chapter index. Holds chapters loaded from the server or touched this session; other
     * chapters are derived by chState.
     */
    private val chProg = mutableMapOf<Int, ChState>()
    /**
     * Chapter indexes changed since the last save; saveProgress sends only these and then clears
     * the set.
     */
    private val chDirty = mutableSetOf<Int>()
    /**
     * A finished book sets this to Double.MAX_VALUE, so chState shows every chapter as full.
     */
    private var chBase = 0.0 // saved position at load; chapters ending before it count as done

    // ── internals ──
    private var dirty = false
    /**
     * Listened seconds not yet sent. saveProgress sends the rounded whole and keeps the remainder,
     * which can be negative.
     */
    private var listened = 0.0
    /**
     * elapsedRealtime of the last listening baseline; 0 means there is no baseline, so the next
     * tick credits nothing.
     */
    private var tickAt = 0L
    private var lastSave = 0L
    /**
     * Chapter index and position seen by the previous trackChapter, used to detect playing across
     * a chapter boundary. Seeks null it.
     */
    private var lastTrack: Pair<Int, Double>? = null
    /**
     * "time", "chapter" or null when no sleep timer is set.
     */
    private var sleepMode: String? = null
    private var sleepLeftMs = 0L
    private var sleepLast = 0L
    /**
     * Chapter whose end the chapter-mode timer waits for.
     */
    private var sleepCi = -1
    /**
     * Current sleep-fade volume factor, cached so setFade only writes exo.volume on a change.
     */
    private var fade = 1f
    /**
     * elapsedRealtime of the last pause before the end; 0 disables smart rewind on the next play.
     */
    private var pausedAt = 0L
    /**
     * Bumped by every load. The async book fetch compares it to drop results that belong to an
     * earlier load.
     */
    private var loadGen = 0
    /**
     * Runs on the main thread, which ExoPlayer calls need. SupervisorJob keeps one failed launch
     * from cancelling the ticker or the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var ticker: Job? = null
    private var saveSoonJob: Job? = null
    private var sleepJob: Job? = null
    private val prefs = ctx.getSharedPreferences("player", Context.MODE_PRIVATE)
    private val power = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager

    init {
        // Progress arriving from Offline is merged into lib and forwarded to the same onSaved
        // callback that local saves use.
        offline.onProgress = { id, p, ch ->
            lib = lib?.let { it.copy(progress = it.progress + (id to p)) }
            onSaved?.invoke(id, p, ch)
        }
        // Skip silence comes from local prefs, not from server settings, and is applied to both
        // the player and the UI state.
        exo.skipSilenceEnabled = prefs.getBoolean("skipSilence", false)
        skipSilence = prefs.getBoolean("skipSilence", false)

        exo.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    tickAt = SystemClock.elapsedRealtime()
                    ticker?.cancel()
                    // tickAt is set before the loop starts, so the first tick measures from the
                    // moment playback began.
                    ticker = scope.launch {
                        while (isActive) {
                            tick()
                            refresh()
                            sleepTick()
                            delay(500)
                        }
                    }
                } else {
                    // A final tick credits the time up to the stop; clearing tickAt afterwards
                    // keeps the paused span out of the next interval.
                    tick()
                    tickAt = 0L
                    ticker?.cancel()
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Mirrors playWhenReady, so the UI shows playing while the player buffers.
                playing = playWhenReady
                // Any stop short of the end arms smart rewind and saves right away.
                if (!playWhenReady && exo.playbackState != Player.STATE_ENDED) {
                    tick()
                    pausedAt = SystemClock.elapsedRealtime()
                    saveProgress()
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                buffering = state == Player.STATE_BUFFERING
                // Once ready, the real part duration corrects the offset math.
                if (state == Player.STATE_READY) measurePart()
                // ENDED is handled here only; onPlayWhenReadyChanged skips its save in that state,
                // so the finished save comes from onEnded.
                if (state == Player.STATE_ENDED) onEnded()
                refresh()
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                refresh()
            }

            override fun onPlayerError(error: PlaybackException) {
                // A 401 or 403 is read from the HTTP cause. For a network failure, the text
                // depends on whether the current book is fully downloaded.
                message = when {
                    (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode in listOf(401, 403) ->
                        "The server refused the audio. Try signing in again."
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                        if (book?.let { downloads.books[it.id]?.complete } == true) "Network error while loading audio."
                        else "No connection. Download a book to listen offline."
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
                        "This file format can't be played."
                    else -> "Could not play this book (${error.errorCodeName})."
                }
            }
        })
    }

    // ── geometry ──
    val pos: Double get() = if (book == null) 0.0 else offs[currentPart()] + exo.currentPosition.coerceAtLeast(0) / 1000.0
    /**
     * A multi-part book uses the summed part lengths. A single part prefers the length ExoPlayer
     * has measured and falls back to the book's stored dur.
     */
    val dur: Double get() = book?.let { b ->
        when {
            isMulti -> partDurs.sum()
            exo.duration > 0 -> exo.duration / 1000.0
            else -> b.dur
        }
    } ?: 0.0
    /**
     * Several offsets means several parts; a single-part book keeps offs as [0.0].
     */
    private val isMulti get() = offs.size > 1
    /**
     * Clamped so an index outside offs, such as C.INDEX_UNSET, still selects a valid part.
     */
    private fun currentPart() = exo.currentMediaItemIndex.coerceIn(0, offs.size - 1)

    // Start offset of each part within the whole book.
    private fun computeOffsets() {
        // Each part starts where the previous one ends. For example, partDurs [600, 900, 300]
        // gives offs [0, 600, 1500]; the last part's length does not affect any offset.
        val o = mutableListOf(0.0)
        for (i in 0 until partDurs.size - 1) o.add(o[i] + partDurs[i])
        offs = o
    }

    private fun partAt(t: Double): Int {
        // Returns the first part whose next offset lies beyond t. With offs [0, 600, 1500], t=700
        // gives part 1, and t=2000 falls through to the last part.
        for (i in 0 until offs.size - 1) if (t < offs[i + 1]) return i
        return offs.size - 1
    }

    private fun measurePart() {
        if (!isMulti) return
        val i = currentPart()
        val d = exo.duration
        // Corrects a part only when it differs from the measured length by more than 1 s. It then
        // shifts later offsets and marks the state dirty so the corrected partDur is saved.
        if (d > 0 && abs(partDurs[i] - d / 1000.0) > 1.0) {
            partDurs[i] = d / 1000.0
            computeOffsets()
            dirty = true
        }
    }

    /** Index of the chapter playing at [t] (binary search), or -1 without chapters. */
    fun chapterIndex(t: Double): Int {
        val c = chapters
        if (c.isEmpty()) return -1
        var lo = 0
        var hi = c.size - 1
        var ans = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            // A position up to 0.25 s before a chapter start already counts as that chapter. With
            // chapters at 0, 100 and 250, t=99.8 gives index 1, and any t before the first start
            // gives 0.
            if (c[mid].t <= 0.25 + t) {
                ans = mid
                lo = mid + 1
            } else hi = mid - 1
        }
        return ans
    }

    /**
     * Missing or non-numeric values give the default.
     */
    private fun setting(k: String, def: Double): Double = (settings[k] as? JsonPrimitive)?.doubleOrNull ?: def

    /**
     * Accepts a JSON boolean or a number, where any nonzero number counts as true; anything
     * unreadable gives the default.
     */
    internal fun flag(k: String, def: Boolean): Boolean = (settings[k] as? JsonPrimitive)?.let {
        it.booleanOrNull ?: it.doubleOrNull?.let { d -> d != 0.0 }
    } ?: def

    val skipBack get() = setting("skipBack", 15.0)
    val skipFwd get() = setting("skipFwd", 30.0)

    fun flagSetting(k: String, def: Boolean): Boolean = flag(k, def)

    fun numSetting(k: String, def: Double): Double = setting(k, def)

    /**
     * A per-book speed is used only with speedPerBook on and an entry for this id. Otherwise the
     * global speed applies, and a non-positive global speed falls back to 1.
     */
    private fun speedFor(id: String): Float {
        if (flag("speedPerBook", false)) {
            val bs = settings["bookSpeeds"] as? JsonObject
            (bs?.get(id) as? JsonPrimitive)?.doubleOrNull?.let { return it.toFloat() }
        }
        return setting("speed", 1.0).toFloat().takeIf { it > 0f } ?: 1f
    }

    private fun applySpeed() {
        val s = book?.let { speedFor(it.id) } ?: 1f
        exo.setPlaybackSpeed(s)
        speed = s
    }

    /**
     * Applied locally first. A failed post leaves the local value in place and only shows a
     * message.
     */
    fun changeSetting(k: String, v: JsonElement) {
        settings = JsonObject(settings + (k to v))
        if (k == "speed" || k == "speedPerBook") applySpeed()
        scope.launch {
            try {
                api.post("settings", mapOf("settings" to JsonObject(mapOf(k to v))))
            } catch (e: Exception) {
                message = "Couldn't save that setting."
            }
        }
    }

    // ── library / play queue ──
    suspend fun ensureLibrary(): Library {
        // Later calls return the library held in memory without any network access.
        lib?.let { return it }
        var l: Library? = null
        try {
            val s = api.session()
            // A session without a user throws with status 401. The catch below rethrows it,
            // because only status 0 takes the offline path.
            val u = s.user ?: throw ApiException("Open G.A.B.P. on your phone and sign in.", 401)
            // Server settings are adopted only when nothing has been set locally yet.
            if (settings.isEmpty()) settings = u.settings
            val fresh = api.library()
            // Progress saves still waiting in Offline's queue are applied over the fresh server
            // copy.
            offline.saveLibrary(fresh); l = offline.applyPending(fresh)
        } catch (e: ApiException) {
            if (e.status != 0) throw e
            // Offline: fall back to the cached user and library.
            val u = offline.user() ?: throw e
            if (settings.isEmpty()) settings = u.settings
            l = offline.library() ?: throw e
        }
        // If lib was filled while this call was suspended, the existing value wins.
        if (lib == null) lib = l
        return lib!!
    }

    /** Current queue: the loaded items, the current item index and its position. */
    fun currentItems(): Triple<List<MediaItem>, Int, Long> {
        // Reads every loaded part item plus the current index and the position in milliseconds
        // within that part.
        val items = (0 until exo.mediaItemCount).map { exo.getMediaItemAt(it) }
        return Triple(items, exo.currentMediaItemIndex, exo.currentPosition)
    }

    /** Handles items picked from browsing: true if they start a book or belong to the current one. */
    internal fun fromBrowse(items: List<MediaItem>): Boolean =
        items.firstOrNull()?.mediaId?.let { id ->
            when {
                // A "book:" id starts that book; a "<bookId>#<part>" id of the current book is
                // accepted without reloading.
                id.startsWith("book:") -> { playBook(id.removePrefix("book:")); true }
                book?.id?.let { a -> id.startsWith("$a#") } == true -> true
                else -> false
            }
        } ?: false

    fun playBook(id: String, startAt: Double? = null) {
        // Picking the book already loaded only seeks and resumes; it never rebuilds the queue.
        if (book?.id == id) {
            startAt?.let { seekTo(it) }
            if (!exo.playWhenReady || exo.playbackState == Player.STATE_ENDED || exo.playbackState == Player.STATE_IDLE) play()
            return
        }
        load(id, startAt, autoplay = true)
    }

    fun load(id: String, startAt: Double? = null, autoplay: Boolean) {
        val l = lib ?: return
        val b = l.books[id] ?: return
        // The previous book's progress is saved while book still points at it, before the state
        // below is reset.
        if (book != null && book?.id != id) saveProgress() // flush source book first
        val prog = l.progress[id]
        val start = startAt ?: savedPos(id)
        // Invalidates any chapter fetch still running for the previous book.
        loadGen++
        saveSoonJob?.cancel()
        if (sleepMode == "chapter") clearSleep() // new book = new chapter scope
        book = b
        chapters = emptyList()
        chProg.clear(); chDirty.clear(); lastTrack = null
        // No progress counts nothing as done, a finished book counts everything, and otherwise
        // chapters ending before the saved position count as done.
        chBase = when { prog == null -> 0.0; prog.finished -> Double.MAX_VALUE; else -> prog.pos }
        listened = 0.0; tickAt = 0L; pausedAt = 0L
        dirty = false
        lastSave = SystemClock.elapsedRealtime()

        // Uses at least one part and at least as many as partDurs lists. For example, nParts 3
        // with two known lengths gives n=3, and the third part starts at length 0.
        val n = max(b.nParts, max(b.partDurs?.size ?: 0, 1))
        partDurs = mutableListOf<Double>().apply {
            // A single part falls back to the book duration; unknown lengths in a multi-part book
            // stay 0 until ExoPlayer measures them.
            repeat(n) { this.add(b.partDurs?.getOrNull(it) ?: if (n == 1) b.dur else 0.0) }
        }
        computeOffsets()

        val part = partAt(start)
        val colName = l.collections.find { it.id == b.cid }?.name
        // Media ids take the form "<bookId>#<part>", which fromBrowse matches. The custom cache
        // key lets downloaded data serve the stream.
        val items = List(n) { i ->
            MediaItem.Builder()
                .setMediaId("${b.id}#$i")
                .setUri(api.streamUrl(b.id, i))
                .setCustomCacheKey(downloads.cacheKey(b.id, i))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(b.title)
                        .setArtist(b.author?.takeIf { !it.isBlank() })
                        .setAlbumTitle(colName)
                        .apply { if (b.cover) setArtworkUri(CoverProvider.book(b.id, b.added)) }
                        .build()
                )
                .build()
        }
        // Kept off while items change, so nothing plays before the speed is applied and autoplay
        // decides.
        exo.playWhenReady = false
        // Starts at the position inside the chosen part. With offs [0, 600] and start 700,
        // playback begins in part 1 at 100000 ms.
        exo.setMediaItems(items, part, ((start - offs[part]).coerceAtLeast(0.0) * 1000).toLong())
        exo.prepare()
        applySpeed()

        prefs.edit().putString(lastKey(), id).apply()
        // The UI shows the target position before ExoPlayer reports one.
        position = start; duration = dur
        if (autoplay) play()

        val gen = loadGen
        scope.launch {
            try {
                // A network failure (status 0) falls back to the cached book, and any other API
                // error is rethrown. A null result ends the job quietly.
                val d = try {
                    val r = api.book(id)
                    offline.saveBook(r)
                    offline.applyPending(r)
                } catch (e: ApiException) {
                    if (e.status != 0) throw e
                    offline.book(id)
                } ?: return@launch
                // Another load started meanwhile, so these chapters belong to a book no longer
                // shown.
                if (gen != loadGen) return@launch
                chapters = (d.book.chapters ?: emptyList()).sortedBy { it.t }
                // Keys are chapter start times as text, matched to a chapter within 0.5 s, and
                // values are [p, m]. If the index already has state, its p stays and m takes the
                // larger value.
                d.chprog.forEach { (k, v) ->
                    val t = k.toDoubleOrNull() ?: return@forEach
                    val i = chapters.indexOfFirst { abs(it.t - t) < 0.5 }
                    if (i >= 0) chProg[i] = chProg[i]?.let { ChState(it.p, max(it.m, v.getOrElse(1) { 0.0 })) }
                        ?: ChState(v.getOrElse(0) { 0.0 }, v.getOrElse(1) { 0.0 })
                }
                refresh()
            } catch (e: Exception) {
                // Errors surface only for the load still current.
                if (gen == loadGen) message = e.message
            }
        }
    }

    fun play() {
        if (book == null) return
        if (exo.playbackState == Player.STATE_ENDED) seekTo(0.0) // ended + play = replay
        // Smart rewind: the longer the pause, the further back playback resumes.
        if (flag("smartRewind", true) && pausedAt > 0L) {
            val away = (SystemClock.elapsedRealtime() - pausedAt) / 1000.0
            // The rewind grows with the time paused: 60 s gives 5 s back, 300 s gives 15 s and an
            // hour gives 30 s. For example, a 400 s pause resumes 15 s earlier.
            val back = when { away >= 3600 -> 30.0; away >= 300 -> 15.0; away >= 60 -> 5.0; else -> 0.0 }
            if (back > 0) seekBy(-back)
        }
        // Cleared so a second play without a new pause does not rewind again.
        pausedAt = 0L
        if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
        exo.play()
    }
    fun pause() { exo.pause() }
    /**
     * A player that has ended counts as stopped, so toggle replays instead of pausing.
     */
    fun toggle() = if (exo.playWhenReady && exo.playbackState != Player.STATE_ENDED) pause() else play()

    fun seekTo(t0: Double) {
        if (book == null) return
        val d = dur
        // The target is held at least 0.5 s before the known end; an unknown duration sets no
        // upper limit. For example, dur 3600 and a request of 4000 seek to 3599.5.
        val t = t0.coerceIn(0.0, if (d > 0) max(0.0, d - 0.5) else Double.MAX_VALUE)
        pausedAt = 0L // a seek cancels smart rewind
        if (isMulti) {
            val p = partAt(t)
            // Converts the book time into a part index plus milliseconds within that part.
            exo.seekTo(p, ((t - offs[p]) * 1000).toLong())
        } else exo.seekTo(0, (t * 1000).toLong())
        lastTrack = null // a seek is a seek — never credit the gap
        position = t
        chapterIdx = chapterIndex(t)
        if (sleepMode == "chapter") sleepCi = chapterIdx // the chapter timer follows the chapter landed in
        // Repeated seeks within 1.5 s cause a single save.
        dirty = true; saveSoon()
    }
    fun seekBy(d: Double) = seekTo(pos + d)

    fun nextChapter() {
        if (book == null) return
        val ch = chapterIndex(pos)
        // With no chapters, or at the last chapter, only a message is posted and no seek happens.
        if (chapters.isEmpty() || ch + 1 >= chapters.size)
            message = if (chapters.isEmpty()) "This book has no chapters." else "This is the last chapter."
        else seekTo(chapters[ch + 1].t)
    }
    fun prevChapter() {
        if (book == null) return
        val p = pos
        if (chapters.isEmpty()) { seekTo(0.0); return }
        val ci = chapterIndex(p)
        // More than 3 s into a chapter restarts it; otherwise this goes to the previous one. With
        // chapters at 0 and 100, p=103 seeks to 100 and p=102 seeks to 0.
        seekTo(if (p - chapters[ci].t > 3.0 || ci == 0) chapters[ci].t else chapters[ci - 1].t)
    }

    fun stop() {
        // Progress is saved before the items are cleared, while pos still reflects the book.
        clearSleep()
        saveProgress()
        exo.stop(); exo.clearMediaItems()
        book = null; chapters = emptyList()
        prefs.edit().remove(lastKey()).apply()
    }

    /** Previous/next book within the same source collection. */
    private fun adjacentBook(id: String, dir: Int): String? {
        val l = lib ?: return null
        val cid = l.books[id]?.cid
        val books = l.collections.find { it.id == cid }?.books ?: return null
        // Gives null past either end of the collection's list.
        return books.getOrNull(books.indexOf(id) + dir)
    }

    private fun onEnded() {
        val b = book ?: return
        dirty = true
        // The last chapter is marked complete at the book's end, so it is sent with this save.
        if (chapters.isNotEmpty()) markChapter(chapters.size - 1, dur, 1.0)
        saveProgress(finished = true)
        // Marking the book finished locally makes savedPos return 0, so the next play starts from
        // the beginning.
        lib = lib?.let { it.copy(progress = it.progress + (b.id to (it.progress[b.id]
            ?: Progress()).copy(finished = true))) }
        // An active sleep timer also stops auto-advance at the end of the book.
        if (sleepMode != null) { clearSleep(); message = "Sleep timer — end of book." }
        // Auto-advance to the next book in the same collection unless switched off.
        else adjacentBook(b.id, 1)
            ?.takeIf { flag("autoAdvance", true) }
            ?.let { next -> message = "Up next: ${lib?.books?.get(next)?.title.orEmpty()}"; load(next, savedPos(next), autoplay = true) }
            ?: run { message = "Finished “${b.title}”." }
    }

    // ── settings-derived toggles ──
    fun toggleSkipSilence(on: Boolean) {
        // Stored only in local prefs; unlike speed, it is never posted to the server.
        exo.skipSilenceEnabled = on
        prefs.edit().putBoolean("skipSilence", on).apply()
        skipSilence = on
    }

    fun setSpeed(v0: Double) {
        // Rounds to hundredths, then clamps. For example, 1.234 becomes 1.23 and 4.0 becomes 3.0.
        val v = (Math.round(100 * v0) / 100.0).coerceIn(0.5, 3.0)
        val b = book
        val payload: Map<String, JsonElement>
        if (flag("speedPerBook", false) && b != null) {
            // The whole bookSpeeds object is rebuilt with this book's entry replaced, and the full
            // object is posted.
            val bs = ((settings["bookSpeeds"] as? JsonObject) ?: emptyMap()).toMutableMap()
            bs[b.id] = JsonPrimitive(v)
            payload = mapOf("bookSpeeds" to JsonObject(bs))
        } else payload = mapOf("speed" to JsonPrimitive(v))
        settings = JsonObject(settings + payload) // optimistic — survives relaunch
        applySpeed()
        scope.launch {
            try {
                api.post("settings", mapOf("settings" to JsonObject(payload)))
            } catch (e: Exception) {
                message = "Couldn't save that setting."
            }
        }
    }

    // ── sleep timer ──

    fun setSleep(mode: String, minutes: Int = 0) {
        clearSleep()
        sleepMode = mode
        // Time mode counts milliseconds against a wall-clock baseline; chapter mode fixes the
        // chapter that is playing now.
        if (mode == "time") { sleepLeftMs = minutes * 60_000L; sleepLast = SystemClock.elapsedRealtime() }
        else sleepCi = chapterIndex(pos)
        // This loop keeps the timer label current while paused, since the ticker runs only during
        // playback. Extra calls while both loops run do not speed up the countdown, which measures
        // now minus sleepLast.
        sleepJob = scope.launch { while (isActive) { sleepTick(); delay(500) } }
        message = if (mode == "chapter") "Stopping at the end of this chapter." else "Sleep timer set for $minutes minutes."
    }

    fun clearSleep() {
        sleepJob?.cancel(); sleepJob = null
        sleepMode = null; sleepLabel = null
        setFade(1f)
    }

    /**
     * Skips the volume write when the factor is unchanged.
     */
    private fun setFade(f: Float) { if (f != fade) { fade = f; exo.volume = f } }

    private fun sleepFadeLevel(left: Double): Float {
        val fadeSecs = max(0.0, setting("sleepFade", 10.0))
        // Volume follows the share of the fade window left, down to 0.05. With sleepFade 10 and 4
        // s left the factor is 0.4, and a sleepFade of 0 turns fading off.
        return if (fadeSecs > 0 && left < fadeSecs) max(0.05, left / fadeSecs).toFloat() else 1f
    }

    private fun chapterSleepLeft(p: Double): Double {
        // Dividing by speed turns book seconds into real seconds. For example, 120 s of chapter
        // left at 2x gives 60.
        val s = exo.playbackParameters.speed.takeIf { it > 0 } ?: 1f
        return if (sleepCi >= 0 && chapters.isNotEmpty()) {
            if (chapterIndex(p) > sleepCi) -1.0 else (chEnd(sleepCi) - p) / s // past → fire straight
        } else (dur - p) / s
    }

    private fun sleepTick() {
        val mode = sleepMode ?: return
        if (mode == "time") {
            val now = SystemClock.elapsedRealtime()
            if (exo.isPlaying) sleepLeftMs -= now - sleepLast // counts down only while playing
            sleepLast = now
            // Time running out fires the stop before any fade or label is applied.
            if (sleepLeftMs <= 0) { sleepFire(); return }
            setFade(sleepFadeLevel(sleepLeftMs / 1000.0))
            // Rounded up, so the label shows 1 s until the time is fully spent.
            sleepLabel = fmtTime(ceil(sleepLeftMs / 1000.0))
        } else {
            val left = chapterSleepLeft(pos)
            // Fires within 0.3 s of the chapter end, and only while playing. When paused the timer
            // stays armed.
            if (left <= 0.3) {
                if (exo.isPlaying) {
                    // already past the chapter: go to the start of the next one before stopping
                    if (left < 0 && sleepCi >= 0 && sleepCi + 1 < chapters.size) {
                        exo.pause(); seekTo(chapters[sleepCi + 1].t)
                    }
                    sleepFire()
                }
                return
            }
            setFade(sleepFadeLevel(left))
            sleepLabel = "End of chapter"
        }
    }

    private fun sleepFire() {
        exo.pause(); clearSleep()
        // The action re-arms a 15 minute timer and resumes playback.
        messageAction = "+15 min" to { setSleep("time", 15); play() }
        message = "Sleep timer — playback paused."
    }

    // ── progress ──

    fun chEnd(i: Int) = if (i + 1 < chapters.size) chapters[i + 1].t else dur

    /**
     * Falls back to a derived state without storing it. CH_DONE is the tolerance for counting a
     * chapter as already passed.
     */
    private fun chState(i: Int): ChState = chProg[i]
        // chapters already passed at load show as full
        ?: if (chBase >= chEnd(i) - CH_DONE) ChState(chEnd(i), 1.0)
        else ChState(0.0, 0.0)

    private fun markChapter(i: Int, p: Double, f: Double) {
        // chState copies, so chProg holds its own mutable instance even for derived states.
        val c = chProg.getOrPut(i) { chState(i).copy() }
        c.p = p
        // The completed fraction only grows; p tracks the latest position.
        c.m = max(c.m, f.coerceIn(0.0, 1.0))
        chDirty.add(i)
    }

    private fun trackChapter(p: Double) {
        val ci = chapterIndex(p).takeIf { it >= 0 } ?: return
        // A chapter with no length, such as two chapters sharing a start time, is not tracked.
        val s = chapters[ci].t; val e = chEnd(ci); val span = e - s
        if (span <= 0) return
        // Played straight from the previous chapter's last seconds into this one: that chapter is finished.
        lastTrack?.let { (pi, last) ->
            if (pi == ci - 1 && chEnd(pi) - last < 5 && p - s < 5) markChapter(pi, chEnd(pi), 1.0)
        }
        // For example, a chapter spanning 100–250 played at 175 records 0.5.
        markChapter(ci, p, if (e - p <= CH_DONE) 1.0 else (p - s) / span) // the last 1.5s count as finished
        // Remembered so the next tick can spot the step across a chapter boundary.
        lastTrack = ci to p
    }

    internal fun tick() {
        val now = SystemClock.elapsedRealtime()
        // A running baseline still counts once the player reports stopped, so the interval up to a
        // pause is credited.
        if ((exo.isPlaying || tickAt > 0) && book != null) {
            if (tickAt > 0) {
                val dt = (now - tickAt) / 1000.0
                if (dt > 0 && dt < 30) listened += dt // gaps of 30s or more are not counted
            }
            tickAt = now
            dirty = true
            trackChapter(pos)
            // Saves every 15 s with the screen on and every 60 s with it off.
            val interval = if (power.isInteractive) 15_000 else 60_000
            if (now - lastSave > interval) saveProgress()
        }
        refresh()
    }

    private fun refresh() {
        // chapterIdx is derived from the fresh position, so all three stay consistent for one
        // frame.
        position = pos; duration = dur; chapterIdx = chapterIndex(position)
    }

    /**
     * The last played book is remembered per server.
     */
    private fun lastKey() = "last|" + api.server

    private fun saveSoon() {
        saveSoonJob?.cancel()
        // Each call restarts the 1.5 s delay, so only the last of a burst saves.
        saveSoonJob = scope.launch { delay(1500); saveProgress() }
    }

    /** Queues a progress save and updates the local progress right away. */
    fun saveProgress(finished: Boolean = false) {
        val b = book ?: return
        // Nothing changed, nothing to send, and less than a second listened: no save is made.
        if (!dirty && !finished && listened < 1 && chDirty.isEmpty()) return
        val id = b.id
        // For example, 12.7 listened seconds sends 13 and carries -0.3 into the next save.
        val whole = max(0L, Math.round(listened)) // whole seconds sent now; the fraction carries over
        listened -= whole
        dirty = false; lastSave = SystemClock.elapsedRealtime()
        val d0 = dur
        val body = mutableMapOf<String, JsonElement>(
            "id" to JsonPrimitive(id),
            "pos" to JsonPrimitive(round(if (finished) d0 else pos, 2)),
            "dur" to JsonPrimitive(round(d0, 2)),
            "listened" to JsonPrimitive(whole),
        )
        if (isMulti) {
            body["part"] = JsonPrimitive(currentPart())
            // Report this part's length only once ExoPlayer has measured it (READY).
            exo.duration.takeIf { it > 0 && exo.playbackState == Player.STATE_READY }
                ?.let { body["partDur"] = JsonPrimitive(round(it / 1000.0, 2)) }
        }
        if (finished) body["finished"] = JsonPrimitive(1)
        // Per-chapter updates for dirty chapters only.
        val sent = chDirty.filter { i -> chProg[i] != null && i < chapters.size }
        val ch = mutableMapOf<String, List<Double>>()
        if (sent.isNotEmpty()) {
            val chJson = mutableMapOf<String, JsonElement>()
            sent.forEach { i ->
                val c = chProg[i] ?: return@forEach
                // For example, a chapter starting at 123.4 s is keyed "123.4".
                val k = chKey(chapters[i].t)
                val arr = listOf(round(c.p, 2), round(c.m, 3))
                ch[k] = arr
                chJson[k] = JsonArray(arr.map { JsonPrimitive(it) })
            }
            body["ch"] = JsonObject(chJson)
        }
        chDirty.clear()
        val now = System.currentTimeMillis() / 1000.0
        // updated is in seconds, like the progress stored elsewhere.
        val old = lib?.progress?.get(id) ?: Progress(0.0, 0.0, false, now)
        // The local copy takes the rounded pos from the body. finished stays true once set, and a
        // zero duration keeps the old dur.
        val local = old.copy(
            pos = (body["pos"] as JsonPrimitive).doubleOrNull ?: old.pos,
            dur = if (d0 > 0) round(d0, 2) else old.dur,
            finished = old.finished || finished,
            updated = now,
        )
        lib = lib?.let { it.copy(progress = it.progress + (id to local)) }
        onSaved?.invoke(id, local, ch)
        // Offline queues the body and sends it when it can, so saves also work offline.
        offline.enqueueProgress(JsonObject(body))
    }

    /**
     * A finished or unknown book starts at 0.
     */
    fun savedPos(id: String): Double = lib?.progress?.get(id)?.takeIf { !it.finished }?.pos ?: 0.0

    fun restoreIfIdle() {
        if (book != null) return
        val id = prefs.getString(lastKey(), null) ?: return
        // Only reloads when the remembered book is in the library, and never starts playback.
        if (lib?.books?.containsKey(id) == true) load(id, autoplay = false)
    }

    /** Progress of one chapter: position [p] and completed fraction [m]. */
    private data class ChState(var p: Double, var m: Double)

    companion object {
        /**
         * JvmField exposes this array as a plain static field instead of through a getter.
         */
        @JvmField
        internal val EXTRA_COMMANDS = intArrayOf(
            Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD,
        )

        /**
         * Every entry lies within setSpeed's 0.5–3.0 clamp.
         */
        val SPEEDS = listOf(0.5, 0.75, 0.8, 0.9, 1.0, 1.1, 1.2, 1.25, 1.3, 1.4, 1.5, 1.75, 2.0, 2.25, 2.5, 3.0)

        /** Rounds HALF_UP to [places] decimals; infinite or NaN gives 0. */
        private fun round(v: Double, places: Int): Double {
            if (v.isInfinite() || v.isNaN()) return 0.0
            // BigDecimal(v) uses the exact binary value, so 2.675 becomes 2.67, since the stored
            // double is slightly below 2.675.
            return BigDecimal(v).setScale(places, RoundingMode.HALF_UP).toDouble()
        }

        // Chapter key: the start time to three decimals, without trailing zeros.
        fun chKey(t: Double): String =
            BigDecimal(t).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }
}
