/*
 * Composable playback UI for an audiobook: a compact mini player bar, the full now-playing screen,
 * and helpers for play/pause, skip buttons and chapter tick marks. Every composable here reads
 * playback state from vm.player (book, chapters, chapterIdx, position, duration, playing,
 * buffering, skip amounts) and acts through its methods such as toggle and seekBy.
 * NowPlayingScreen keeps only local UI state (drag value, menu flags, bookmark draft) and passes
 * it into NowPlayingLazyListContent, and it asks the view model to load book details so bookmarks
 * can be listed. fmtSpeed and skipLabel format the numbers shown in labels.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.Screen

/**
 * Uses one decimal when 100 × v is a multiple of 10 and two otherwise, so 1.5 gives "1.5×" while
 * 1.25 gives "1.25×".
 */
internal fun fmtSpeed(v: Float): String =
    (if (100 * v % 10 == 0f) String.format("%.1f", v) else String.format("%.2f", v)) + "×"

/**
 * Whole seconds print with no decimals and other values with one, so 30.0 gives "30" and 7.5 gives
 * "7.5".
 */
private fun skipLabel(s: Double): String =
    if (s % 1.0 == 0.0) s.toInt().toString() else String.format("%.1f", s)

@Composable
fun MiniPlayer(vm: AppViewModel) {
    val pl = vm.player
    // With no book loaded the bar renders nothing at all.
    val book = pl.book ?: return
    val ch = pl.chapters.getOrNull(pl.chapterIdx)
    Column(Modifier.fillMaxWidth().background(C.surface)) {
        // The zero-duration guard avoids dividing by zero; position 300 of duration 1200 gives 25.
        val pct = if (pl.duration > 0) pl.position / pl.duration * 100 else 0.0
        ProgressBar(pct, Modifier.height(2.dp))
        // Tapping anywhere on the row outside the buttons opens the full Player screen.
        Row(
            Modifier.fillMaxWidth().clickable { vm.open(Screen.Player) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The cover URL is passed only when book.cover is true, and null otherwise.
            Cover(vm.api.bookCoverUrl(book).takeIf { book.cover }, book.title, Modifier.size(44.dp), 6.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(book.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Falls back to elapsed / total time when chapterIdx is out of range or the
                // chapter title is blank.
                Text(ch?.title?.takeIf { it.isNotBlank() } ?: "${fmtTime(pl.position)} / ${fmtTime(pl.duration)}",
                    color = C.text2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Negating skipBack makes seekBy move backwards by that many seconds.
            IconButton(onClick = { pl.seekBy(-pl.skipBack) }) {
                Icon(GIcons.Replay, "Back ${skipLabel(pl.skipBack)} seconds")
            }
            PlayPause(vm, Modifier.size(44.dp), 28)
        }
    }
}

@Composable
internal fun PlayPause(vm: AppViewModel, modifier: Modifier, iconSize: Int) {
    val pl = vm.player
    Box(modifier.background(C.accent, CircleShape).clickable { pl.toggle() },
        contentAlignment = Alignment.Center) {
        // The spinner appears only while buffering during playback, and a paused player shows the
        // play icon; it is sized at 80% of iconSize, so 28 gives 22.4dp.
        if (pl.buffering && pl.playing) {
            CircularProgressIndicator(Modifier.size((iconSize * 0.8).dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(
                if (pl.playing) GIcons.Pause else Icons.Default.PlayArrow,
                if (pl.playing) "Pause" else "Play", Modifier.size(iconSize.dp), Color.White)
        }
    }
}

@Composable
fun NowPlayingScreen(vm: AppViewModel) {
    val pl = vm.player
    // Shows a centred message and returns early, so the code below always has a non-null book.
    val book = pl.book ?: run {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Nothing is playing.", color = C.text2)
        }
        return
    }
    val chapters = pl.chapters
    val ci = pl.chapterIdx
    val drag = remember { mutableStateOf<Float?>(null) }
    val speedMenu = remember { mutableStateOf(false) }
    val sleepMenu = remember { mutableStateOf(false) }
    val bmDraft = remember { mutableStateOf<BookmarkDraft?>(null) }
    // The dialog is shown whenever a draft exists; dismissing it clears the draft, which hides the
    // dialog.
    bmDraft.value?.let { BookmarkDialog(vm, it) { bmDraft.value = null } }

    // load book detail for bookmarks
    LaunchedEffect(book.id) { if (vm.details[book.id] == null) vm.loadBook(book.id) }
    // The list is empty until the book details have loaded.
    val bookmarks = vm.details[book.id]?.bookmarks.orEmpty()

    BoxWithConstraints(Modifier.fillMaxSize()) {
            // Wide means landscape and at least 560dp across, so 800×400 counts as wide while
            // 500×300 does not.
            val wide = maxWidth > maxHeight && maxWidth >= 560.dp
            Row(Modifier.fillMaxSize()) {
                // Artwork beside the controls on wide layouts
                if (wide) {
                    // Weights 0.42 against 1 give the artwork about 30% of the row width.
                    Box(Modifier.weight(0.42f).fillMaxHeight().padding(20.dp), contentAlignment = Alignment.Center) {
                        Cover(vm.api.bookCoverUrl(book).takeIf { book.cover }, book.title,
                            Modifier.widthIn(max = 480.dp).fillMaxWidth().aspectRatio(1f), 16.dp)
                    }
                }
                // Controls panel — scrolls so everything stays reachable on short screens.
                LazyColumn(Modifier.weight(1f).fillMaxHeight(),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                    content = NowPlayingLazyListContent(wide, vm, book, ci, chapters, pl, bookmarks, drag, speedMenu, sleepMenu, bmDraft))
            }
    }
}

@Composable
internal fun ChapterTicks(starts: List<Double>, dur: Double) {
    // Starts within half a second of either end are dropped, so a first chapter beginning at 0
    // draws no tick.
    val marks = starts.filter { it > 0.5 && it < dur - 0.5 }
    // Nothing is drawn for a non-positive duration, for no marks, or for more than 150 marks.
    if (dur <= 0 || marks.isEmpty() || marks.size > 150) return
    Canvas(Modifier.fillMaxWidth().height(6.dp).padding(horizontal = 10.dp)) {
        val tw = 1.5.dp.toPx()
        marks.forEach { s ->
            val x = (s / dur * size.width).toFloat()
            drawRect(C.text3, Offset(x - tw / 2, 0f), Size(tw, size.height))
        }
    }
}

@Composable
internal fun SkipButton(seconds: Double, forward: Boolean, onClick: () -> Unit) {
    Box(Modifier.size(52.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(GIcons.Replay,
            if (forward) "Forward ${skipLabel(seconds)} seconds" else "Back ${skipLabel(seconds)} seconds",
            Modifier.size(40.dp).graphicsLayer { if (forward) scaleX = -1f })
        // The seconds value sits over the icon, pushed down 4dp.
        Text(skipLabel(seconds), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
    }
}
