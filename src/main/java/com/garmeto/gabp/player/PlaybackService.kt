/*
 * Builds one media library session when the service is created and hands that same session to
 * every controller that connects. The session wraps the app engine's player in SessionPlayer, and
 * the inner Browse callback answers library queries. Each browse request completes its future from
 * a coroutine on the service's main-thread scope, after the engine has loaded the library. The
 * session and the scope are the state shared across calls. onDestroy releases the session first
 * and then cancels the scope.
 */
package com.garmeto.gabp.player

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import com.garmeto.gabp.GabpApp
import com.garmeto.gabp.MainActivity
import com.garmeto.gabp.data.ApiException
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Media session service: hands the engine's [SessionPlayer] to system controls, headsets and
 * car/browse clients, and lets them browse the library (root → collections → books).
 */
class PlaybackService : MediaLibraryService() {
    /**
     * Browse coroutines run on the main thread, and the SupervisorJob keeps one failed child from
     * cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Null before onCreate and after onDestroy; onGetSession returns whatever it holds at that
     * moment.
     */
    private var session: MediaLibrarySession? = null

    override fun onCreate() {
        super.onCreate()
        // The engine comes from the application object, so the cast needs the app's Application
        // class to be GabpApp.
        val engine = (application as GabpApp).player
        // Tapping the session's notification or controller UI opens MainActivity.
        // FLAG_UPDATE_CURRENT reuses an existing intent with request code 0 and replaces its
        // contents.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaLibrarySession.Builder(this, SessionPlayer(engine, engine.exo), Browse(engine))
            .setSessionActivity(open)
            .build()
    }

    /**
     * There is no per-controller check, so any controller that binds receives the shared session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    override fun onDestroy() {
        // The player belongs to the app's engine and outlives the service.
        session?.release(); session = null
        scope.cancel()
        super.onDestroy()
    }

    /**
     * An inner class, so it can use the service's scope and item helper.
     */
    private inner class Browse(private val engine: PlayerEngine) : MediaLibrarySession.Callback {
        override fun onGetLibraryRoot(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(item(ROOT, "Library", true), params))

        // Collections are browsable ("col:<cid>"); books are playable ("book:<id>"), as fromBrowse expects.
        override fun onGetChildren(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String,
            page: Int, pageSize: Int, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // The future goes back at once and is filled in later, so the callback does not wait
            // for the library to load.
            val f = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            scope.launch {
                f.set(try {
                    val lib = engine.ensureLibrary()
                    // The root lists collections; any other parent id is matched against
                    // "col:<cid>".
                    val items = if (parentId == ROOT) lib.collections.map { c ->
                        // A collection without its own image shows its first book cover, as Home does;
                        // col/<cid> would name an image the server doesn't have.
                        val art = if (c.image) CoverProvider.col(c.id)
                        else c.books.firstNotNullOfOrNull { lib.books[it]?.takeIf { b -> b.cover } }?.let { CoverProvider.book(it.id, it.added) }
                        item("col:${c.id}", c.name, true, art)
                    } else lib.collections.find { "col:${it.id}" == parentId }?.books.orEmpty().mapNotNull { lib.books[it] }.map {
                        item("book:${it.id}", it.title, false, if (it.cover) CoverProvider.book(it.id, it.added) else null, it.author)
                    }
                    LibraryResult.ofItemList(items, params)
                } catch (e: ApiException) {
                    LibraryResult.ofError(SessionError(
                        if (e.status == 401) SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED else SessionError.ERROR_IO,
                        e.message ?: "",
                    ))
                })
            }
            return f
        }

        // Picked items pass through unchanged; SessionPlayer hands them to the engine's fromBrowse.
        override fun onAddMediaItems(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(mediaItems)

        /**
         * Answers a resume request with the engine's current items, start index and position, with
         * no network call.
         */
        override fun onPlaybackResumption(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            val (items, index, pos) = engine.currentItems()
            return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(items, index, pos))
        }
    }

    /**
     * Browsable and playable are set as opposites, so a collection item is never playable and a
     * book item is never browsable; null art or artist leaves that field unset.
     */
    private fun item(id: String, title: String, browsable: Boolean, art: android.net.Uri? = null, artist: String? = null) =
        MediaItem.Builder().setMediaId(id).setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setArtist(artist).setArtworkUri(art)
                .setIsBrowsable(browsable).setIsPlayable(!browsable).build()
        ).build()

    /**
     * Collection ids carry the "col:" prefix, so they cannot equal this root id.
     */
    private companion object { const val ROOT = "root" }
}
