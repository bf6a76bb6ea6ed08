/*
 * Builds the now-playing screen as lazy list content: a header, one row per bookmark, a chapters
 * heading, then one row per chapter. The class is itself a function over LazyListScope, so an
 * instance can be passed where a LazyColumn content lambda is expected. The MutableState holders
 * are owned by the caller and only forwarded to the header and bookmark rows. Chapter rows
 * highlight index ci and seek playback when tapped.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.Bookmark
import com.garmeto.gabp.data.Chapter
import com.garmeto.gabp.player.PlayerEngine

internal class NowPlayingLazyListContent(
    private val wide: Boolean,
    private val vm: AppViewModel,
    private val book: Book,
    private val ci: Int,
    private val chapters: List<Chapter>,
    private val pl: PlayerEngine,
    private val bookmarks: List<Bookmark>,
    private val dragState: MutableState<Float?>,
    private val speedMenuState: MutableState<Boolean>,
    private val sleepMenuState: MutableState<Boolean>,
    private val bmDraftState: MutableState<BookmarkDraft?>,
) : (LazyListScope) -> Unit {

    /**
     * The order of these item and items calls fixes the on-screen order of the sections.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            NowPlayingHeader(wide, vm, book, ci, chapters, pl, bookmarks, dragState, speedMenuState, sleepMenuState, bmDraftState)
        }
        // Rows are identified only by position, so each row receives its index and reads the
        // bookmark from the list itself.
        lazyColumn.items(bookmarks.size) { bookmarkIndex ->
            NowPlayingBookmarkItem(bookmarkIndex, bookmarks, pl, book, bmDraftState)
        }
        lazyColumn.item { NowPlayingChaptersHeader(chapters) }
        lazyColumn.items(chapters.size) { i ->
            val c = chapters[i]
            // Only the row whose index equals ci is marked; if ci is outside the chapter range, no
            // row is highlighted.
            val current = i == ci
            // A tap seeks to the chapter start first, then calls play, so a paused player resumes
            // at that chapter.
            Row(
                Modifier.fillMaxWidth().clickable { pl.seekTo(c.t); pl.play() }.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fixed-width slot keeps titles aligned whether a dot or a number is shown.
                Box(Modifier.width(32.dp), contentAlignment = Alignment.Center) {
                    if (current) Box(Modifier.size(8.dp).background(C.accent2, CircleShape))
                    else Text("${i + 1}", color = C.text3, fontSize = 13.sp)
                }
                // A blank title falls back to a one-based label, so index 4 shows "Chapter 5".
                Text(
                    c.title.ifBlank { "Chapter ${i + 1}" }, Modifier.weight(1f),
                    color = if (current) C.accent2 else C.text,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                // Length is the chapter end minus its start; for a start of 600 and an end of 900,
                // fmtDur receives 300.
                Text(fmtDur(pl.chEnd(i) - c.t), color = C.text3, fontSize = 12.sp)
            }
            HorizontalDivider(color = C.surface2)
        }
    }
}
