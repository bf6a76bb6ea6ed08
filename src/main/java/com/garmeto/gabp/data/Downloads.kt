/*
 * Tracks offline downloads of books split into parts, using Media3's DownloadManager to fetch
 * through OkHttp into a disk SimpleCache. download queues one request per part through
 * GabpDownloadService, with the declared part count stored in each request's data. Manager
 * listener events call reload, which reads the persisted index, overlays the live copies and
 * rebuilds the books map grouped by book. While any part is queued or downloading, a one-second
 * poll refreshes bytes and percent from the live list alone. The wifi-only choice is kept in
 * shared preferences and sent to the service as a network requirement.
 */
package com.garmeto.gabp.data

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.Executors

/**
 * Offline downloads backed by Media3's DownloadManager and a byte cache.
 * A book downloads as its parts, one download request per part.
 */
class Downloads(private val ctx: Context, private val api: Api) {
    companion object { const val CHANNEL = "downloads" }

    /**
     * Main.immediate keeps every write to the Compose state on the main thread, and SupervisorJob
     * stops one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = ctx.getSharedPreferences("downloads", Context.MODE_PRIVATE)
    private val db = StandaloneDatabaseProvider(ctx)
    /** The disk byte cache holding the downloaded parts. */
    val cache: SimpleCache = SimpleCache(
        File(ctx.filesDir, "downloads"), NoOpCacheEvictor(), db
    )
    val notifications = DownloadNotificationHelper(ctx, CHANNEL)

    /** Grouped state for the UI, keyed by book id. */
    val books = mutableStateMapOf<String, BookDownload>()
    /**
     * bytesUsed is the cache's disk space, and waiting holds the unmet requirement flags, where 0
     * means nothing is blocking.
     */
    var bytesUsed by mutableLongStateOf(0L); private set
    var wifiOnly by mutableStateOf(prefs.getBoolean("wifiOnly", false)); private set
    var waiting by mutableIntStateOf(0); private set

    val manager: DownloadManager = DownloadManager(
        ctx,
        db,
        cache,
        OkHttpDataSource.Factory(api.http),
        Executors.newFixedThreadPool(2),
    ).apply {
        // Download one part at a time.
        maxParallelDownloads = 1
        // This applies the stored choice at construction; later changes go through changeWifiOnly
        // and the service.
        requirements = reqs(wifiOnly)
    }

    /**
     * The polling job is kept so that startPolling can tell whether a loop is already running.
     */
    private var poll: Job? = null

    init {
        manager.addListener(object : DownloadManager.Listener {
            override fun onInitialized(downloadManager: DownloadManager) = reload()
            override fun onDownloadChanged(dm: DownloadManager, download: Download, finalException: Exception?) = reload()
            override fun onDownloadRemoved(dm: DownloadManager, download: Download) = reload()
            override fun onRequirementsStateChanged(dm: DownloadManager, requirements: Requirements, notMetRequirements: Int) {
                waiting = notMetRequirements
            }
        })
        // The listener hears only changes: start from the requirements unmet now, so a download
        // begun without a connection shows as waiting.
        waiting = manager.notMetRequirements
    }

    /**
     * Wifi-only maps to an unmetered network requirement; otherwise any connection will do.
     */
    private fun reqs(wifi: Boolean): Requirements =
        Requirements(if (wifi) Requirements.NETWORK_UNMETERED else Requirements.NETWORK)

    /** The cache key and download id for a book part. */
    fun key(bookId: String, part: Int): String = "${api.server}|$bookId|$part"

    /**
     * This returns null for ids made under another server prefix, so apply and the poll skip them.
     * With server "S", "S|b1|3" gives "b1", and substringBeforeLast drops only the part index.
     */
    private fun bookOf(id: String): String? {
        val prefix = "${api.server}|"
        if (!id.startsWith(prefix)) return null
        return id.removePrefix(prefix).substringBeforeLast('|')
    }

    fun reload() {
        scope.launch {
            // An exception while reading the index is swallowed, keeping whatever was read up to
            // that point.
            val all = withContext(Dispatchers.IO) {
                val out = mutableListOf<Download>()
                try {
                    manager.downloadIndex.getDownloads().use { c ->
                        while (c.moveToNext()) out += c.download
                    }
                } catch (_: Exception) { }
                out
            }
            // Prefer the live (in-memory) copy for download state/progress over the
            // persisted index copy.
            val cur = manager.currentDownloads.associateBy { it.request.id }
            val merged = all.map { cur[it.request.id] ?: it }
            apply(merged)
            bytesUsed = withContext(Dispatchers.IO) {
                try { cache.cacheSpace } catch (_: Exception) { 0L }
            }
            // Only live copies are checked, and polling starts only if one of them is queued or
            // downloading.
            if (cur.values.any { it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_QUEUED }) {
                startPolling()
            }
        }
    }

    /**
     * This rebuilds per-book totals from the full list of part downloads.
     */
    private fun apply(all: List<Download>) {
        val next = LinkedHashMap<String, BookDownload>()
        val grouped = all.groupBy { bookOf(it.request.id) }
        for ((bookId, parts) in grouped) {
            if (bookId == null) continue
            // Each part carries the book's part count as text. Data that does not parse falls back
            // to the number of parts present.
            val declared = parts.maxOf {
                String(it.request.data).toIntOrNull() ?: parts.size
            }
            val done = parts.count { it.state == Download.STATE_COMPLETED }
            val contentLen = parts.sumOf { if (it.contentLength > 0) it.contentLength else 0L }
            val got = parts.sumOf { it.bytesDownloaded }
            val total = when {
                // Bytes give the percentage only when every declared part is present and lengths
                // are known; otherwise each part's percent is averaged over the declared count, so
                // with 4 declared and 2 completed parts present the total is 200 / 4 = 50. A part not
                // started yet has no length (C.LENGTH_UNSET), so it sends the book to the average.
                parts.all { it.contentLength > 0 } && parts.size >= declared ->
                    got.toFloat() / contentLen * 100f
                else -> parts.sumOf { d -> (if (d.state == Download.STATE_COMPLETED) 100f else d.percentDownloaded.coerceAtLeast(0f)).toDouble() }.toFloat() / declared
            }.coerceIn(0f, 100f)
            // A book shows as failed if any one of its parts failed.
            val failed = parts.any { it.state == Download.STATE_FAILED }
            next[bookId] = BookDownload(declared, done, got, total, failed)
        }
        // Replace the map in place so observers see add/remove.
        books.keys.retainAll(next.keys)
        for ((k, v) in next) books[k] = v
    }

    private fun startPolling() {
        if (poll?.isActive == true) return
        poll = scope.launch {
            while (isActive) {
                delay(1000)
                val live = manager.currentDownloads
                // Once nothing is live, a final reload takes the finished state from the index and
                // the loop ends.
                if (live.isEmpty()) { reload(); break }
                val byBook = live.groupBy { bookOf(it.request.id) }
                for ((bookId, parts) in byBook) {
                    if (bookId == null) continue
                    // The poll only updates books already in the map; it never adds one.
                    val prev = books[bookId] ?: continue
                    // Parts no longer among the live downloads count as finished.
                    val liveIds = parts.map { it.request.id }.toSet()
                    val gotBytes = parts.sumOf { it.bytesDownloaded }
                    // Take prev.parts = 4 with parts 2 and 3 live at 50% each: indices 0 and 1
                    // count as finished, so the total is (100 + 200) / 4 = 75.
                    val finished = (0 until prev.parts).count { key(bookId, it) !in liveIds }
                    val activePct = parts.sumOf { it.percentDownloaded.coerceAtLeast(0f).toDouble() }
                    val total = ((activePct + finished * 100.0) / prev.parts).toFloat().coerceIn(0f, 100f)
                    books[bookId] = prev.copy(bytes = gotBytes, pct = total)
                }
                bytesUsed = withContext(Dispatchers.IO) {
                    try { cache.cacheSpace } catch (_: Exception) { 0L }
                }
            }
        }
    }

    fun download(b: Book) {
        // The part count is the largest of nParts and the duration list's size, with a minimum of
        // 1.
        val parts = maxOf(b.nParts, b.partDurs?.size ?: 0, 1)
        for (i in 0 until parts) {
            // The request id and the custom cache key are the same string, so cacheKey finds the
            // cached bytes under the key the player uses.
            val req = DownloadRequest.Builder(key(b.id, i), Uri.parse(api.streamUrl(b.id, i) + "&dl=1"))
                .setCustomCacheKey(key(b.id, i))
                .setData(parts.toString().toByteArray())
                .build()
            // Each part goes to the service as a separate request without foreground start; the
            // manager then runs them one at a time.
            DownloadService.sendAddDownload(ctx, GabpDownloadService::class.java, req, false)
        }
        // The placeholder shows at once at 0%, and polling begins before the index reports
        // anything.
        books[b.id] = BookDownload(parts, 0, 0, 0f, false)
        startPolling()
    }

    fun remove(bookId: String) {
        // An unknown book falls back to removing part 0 only.
        val parts = books[bookId]?.parts ?: 1
        for (i in 0 until maxOf(parts, 1)) {
            DownloadService.sendRemoveDownload(ctx, GabpDownloadService::class.java, key(bookId, i), false)
        }
        books.remove(bookId)
    }

    /**
     * This removes every download in the manager, including ones keyed for another server.
     */
    fun removeAll() {
        DownloadService.sendRemoveAllDownloads(ctx, GabpDownloadService::class.java, false)
        books.clear()
    }

    /**
     * The new choice is saved and sent to the service; the manager's requirements change only when
     * the service applies it.
     */
    fun changeWifiOnly(on: Boolean) {
        wifiOnly = on
        prefs.edit().putBoolean("wifiOnly", on).apply()
        DownloadService.sendSetRequirements(ctx, GabpDownloadService::class.java, reqs(on), false)
    }

    /**
     * This is the same key used as both download id and cache key.
     */
    fun cacheKey(bookId: String, part: Int) = key(bookId, part)
}
