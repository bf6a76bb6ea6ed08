package com.garmeto.gabp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.Screen
import com.garmeto.gabp.data.BookResponse

internal fun fmtSpeed(v: Float): String =
    (if (100 * v % 10 == 0f) String.format("%.1f", v) else String.format("%.2f", v)) + "×"

private fun skipLabel(s: Double): String =
    if (s % 1.0 == 0.0) s.toInt().toString() else String.format("%.1f", s)

@Composable
fun MiniPlayer(vm: AppViewModel) {
    val pl = vm.player
    val book = pl.book ?: return
    val ch = pl.chapters.getOrNull(pl.chapterIdx)
    Column(Modifier.fillMaxWidth().background(C.surface)) {
        val pct = if (pl.duration > 0) pl.position / pl.duration * 100 else 0.0
        ProgressBar(pct, Modifier.height(2.dp))
        Row(
            Modifier.fillMaxWidth().clickable { vm.open(Screen.Player) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cover(vm.api.bookCoverUrl(book).takeIf { book.cover }, book.title, Modifier.size(44.dp), 6.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(book.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(ch?.title?.takeIf { it.isNotBlank() } ?: "${fmtTime(pl.position)} / ${fmtTime(pl.duration)}",
                    color = C.text2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = { pl.seekBy(-pl.skipBack) }) {
                Icon(GIcons.replay, "Back ${skipLabel(pl.skipBack)} seconds")
            }
            PlayPause(vm, Modifier.size(44.dp), 28)
        }
    }
}

@Composable
private fun PlayPause(vm: AppViewModel, modifier: Modifier, iconSize: Int) {
    val pl = vm.player
    Box(modifier.background(C.accent, CircleShape).clickable { pl.toggle() },
        contentAlignment = Alignment.Center) {
        if (pl.buffering && pl.playing) {
            CircularProgressIndicator(Modifier.size((iconSize * 0.8).dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(
                if (pl.playing) GIcons.pause else Icons.Default.PlayArrow,
                if (pl.playing) "Pause" else "Play", Modifier.size(iconSize.dp), Color.White)
        }
    }
}

@Composable
fun NowPlayingScreen(vm: AppViewModel) {
    val pl = vm.player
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
    bmDraft.value?.let { BookmarkDialog(vm, it) { bmDraft.value = null } }

    // load book detail for bookmarks
    LaunchedEffect(book.id) { if (vm.details[book.id] == null) vm.loadBook(book.id) }
    val bookmarks = (vm.details[book.id] as BookResponse?)?.bookmarks.orEmpty()

    BoxWithConstraints(Modifier.fillMaxSize()) {
            val wide = maxWidth > maxHeight && maxWidth >= 560.dp
            Row(Modifier.fillMaxSize()) {
                // Artwork beside the controls on wide layouts
                if (wide) {
                    Box(Modifier.weight(0.42f).fillMaxHeight().padding(20.dp), contentAlignment = Alignment.Center) {
                        Cover(vm.api.bookCoverUrl(book).takeIf { book.cover }, book.title,
                            Modifier.widthIn(max = 480.dp).fillMaxWidth().aspectRatio(1f), 16.dp)
                    }
                }
                // Controls panel — scrolls so everything stays reachable on short screens.
                LazyColumn(Modifier.weight(1f).fillMaxHeight(),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)) {
                if (!wide) item {
                    Box(Modifier.fillMaxWidth().fillMaxHeight(0.55f).padding(top = 8.dp, bottom = 6.dp),
                        contentAlignment = Alignment.Center) {
                        Cover(vm.api.bookCoverUrl(book).takeIf { book.cover }, book.title,
                            Modifier.widthIn(max = 480.dp).fillMaxWidth().aspectRatio(1f), 16.dp)
                    }
                }
                item {
                val pos = pl.position
                val dur = pl.duration
                Column(Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = 440.dp)) {

                // Title + chapter
                Column(Modifier.fillMaxWidth()) {
                    Text(book.title, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                    val chT = chapters.getOrNull(ci)?.title?.takeIf { it.isNotBlank() }
                        ?: "Chapter ${ci + 1}" + if (chapters.isNotEmpty()) " of ${chapters.size}" else ""
                    Text(chT, color = C.accent, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
                }

                if (!wide) Spacer(Modifier.height(14.dp))

                // Seek slider (takes remaining space on phone)
                Column(Modifier.fillMaxWidth().let { if (!wide) it.weight(1f) else it },
                    verticalArrangement = Arrangement.Center) {
                    val shown = drag.value ?: (pos.toFloat() / 1.coerceAtLeast(1))
                    val liveDur = dur.toFloat().coerceAtLeast(1f)
                    Slider(
                        value = shown.coerceIn(0f, liveDur),
                        onValueChange = { drag.value = it },
                        onValueChangeFinished = { vm.player.seek(drag.value?.toDouble() ?: 0.0); drag.value = null },
                        valueRange = 0f..liveDur,
                    )
                    ChapterTicks(chapters.mapNotNull { it.start }, dur.toDouble())
                    Row(Modifier.fillMaxWidth()) {
                        Text(fmtTime(drag.value?.toDouble() ?: pos), color = C.text2, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        if (dur > 0) Text(
                            fmtTime(dur.toDouble()) + if (drag.value != null) "" else "  −${fmtTime(dur - pos)}",
                            color = C.text2, fontSize = 12.sp)
                    }
                }

                // Transport
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceEvenly) {
                    SkipButton(pl.skipBack, false) { pl.seekBy(-pl.skipBack) }
                    var padDir by remember { mutableStateOf(0) }
                    var padLevel by remember { mutableStateOf(0) }
                    val hold = rememberHoldRepeat(600L) { dir ->
                        if (padDir != dir) { padLevel = 0; padDir = dir }
                        padLevel = padLevel.inc()
                        val level = padLevel.coerceAtMost(PlayerState.SKIP_LEVELS.lastIndex)
                        pl.seekBy(pl.skipAmount(PlayerState.SKIP_LEVELS[level]) * dir)
                    }
                    IconButton(onClick = {}, modifier = Modifier.size(48.dp)
                        .pointerInput(Unit) {
                            awaitEachGesture {
                                awaitFirstDown(requireUnconsumed = false)
                                hold.pointerDown(-1)
                                waitForUpOrCancellation()
                                hold.pointerUp()
                            }
                        }) {
                        Icon(Icons.Default.SkipPrevious, "Previous chapter", Modifier.size(32.dp))
                    }
                    PlayPause(vm, Modifier.size(76.dp), 38)
                    IconButton(onClick = {}, modifier = Modifier.size(48.dp)
                        .pointerInput(Unit) {
                            awaitEachGesture {
                                awaitFirstDown(requireUnconsumed = false)
                                hold.pointerDown(1)
                                waitForUpOrCancellation()
                                hold.pointerUp()
                            }
                        }) {
                        Icon(Icons.Default.SkipNext, "Next chapter", Modifier.size(32.dp))
                    }
                    SkipButton(pl.skipFwd, true) { pl.seekBy(pl.skipFwd) }
                }

                // Secondary controls: speed · bookmarks · sleep timer
                Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        FilledTonalButton(onClick = { speedMenu.value = true },
                            modifier = Modifier.widthIn(min = 72.dp).tvFocusBorder(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
                            Text(fmtSpeed(pl.speed), color = C.accent, fontSize = 14.sp)
                        }
                        DropdownMenu(speedMenu.value, { speedMenu.value = false }) {
                            PlayerState.SPEEDS.forEach { r ->
                                DropdownMenuItem(text = { Text(fmtSpeed(r.toFloat())) },
                                    onClick = { pl.setSpeed(r); speedMenu.value = false })
                            }
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = {
                        bmDraft.value = BookmarkDraft(
                            title = chapters.getOrNull(ci)?.title?.takeIf { it.isNotBlank() } ?: "Bookmark",
                            start = pl.position, end = null)
                    }) { Icon(Icons.Default.Bookmark, "Add bookmark", tint = C.accent) }
                    Spacer(Modifier.weight(1f))
                    Box {
                        FilledTonalButton(onClick = { sleepMenu.value = true },
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
                            Icon(GIcons.moon, "Sleep timer", Modifier.size(18.dp),
                                if (pl.sleepAt != null) C.accent else C.text2)
                        }
                        DropdownMenu(sleepMenu.value, { sleepMenu.value = false }) {
                            PlayerState.SLEEP_MINUTES.forEach { m ->
                                DropdownMenuItem(text = { Text("$m min") },
                                    onClick = { pl.setSleep(m); sleepMenu.value = false })
                            }
                        }
                    }
                }
                }
                }

                // Bookmarks — phone only.
                if (!wide) {
                    bookmarkListItems(bookmarks, pl, bmDraft, spacerHeight = 24.dp)
                }
                }
            }
    }
}

@Composable
private fun ChapterTicks(starts: List<Double>, dur: Double) {
    val marks = starts.filter { it > 0.5 && it < dur - 0.5 }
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
private fun SkipButton(seconds: Double, forward: Boolean, onClick: () -> Unit) {
    Box(Modifier.size(52.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(GIcons.replay,
            if (forward) "Forward ${skipLabel(seconds)} seconds" else "Back ${skipLabel(seconds)} seconds",
            Modifier.size(40.dp).graphicsLayer { if (forward) scaleX = -1f })
        Text(skipLabel(seconds), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
    }
}
