/*
 * Draws the top of the Now Playing list from the book, its chapters and the engine's live
 * position, duration, speed, sleep label and skip-silence state. User actions go back as engine
 * calls, such as seeking, changing chapter and setting the speed, or as writes to caller-owned
 * MutableState holders. These holders keep the slider drag position, whether the speed and sleep
 * menus are open, and the pending bookmark draft. Because they belong to the caller, they last
 * across recompositions of this item. The separate chapters heading follows the same rule as the
 * bookmarks heading and appears only when its list is non-empty.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.Bookmark
import com.garmeto.gabp.data.Chapter
import com.garmeto.gabp.player.PlayerEngine

/**
 * Header item of the Now Playing list: cover (hidden when `wide`), title, author,
 * chapter line, seek slider with chapter ticks, transport row, speed / sleep /
 * bookmark buttons, the skip-silence toggle and the "Bookmarks" heading.
 */
@Composable
fun LazyItemScope.NowPlayingHeader(
  wide: Boolean, model: AppViewModel, book: Book, chapterIndex: Int,
  chapters: List<Chapter>, engine: PlayerEngine, bookmarks: List<Bookmark>,
  draggingPos: MutableState<Float?>,
  openSpeedMenu: MutableState<Boolean>,
  openSleepMenu: MutableState<Boolean>,
  bmDraft: MutableState<BookmarkDraft?>,
) {
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally) {
    // In wide layouts the cover is left out. The cover URL is passed only when book.cover is true;
    // otherwise Cover receives null.
    if (!wide) {
      Cover(
        model.api.bookCoverUrl(book).takeIf { book.cover },
        book.title, Modifier.widthIn(max = 340.dp).fillMaxWidth(0.8f).aspectRatio(1f), 16.dp,
      )
      Spacer(Modifier.height(18.dp))
    }
    Text(book.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
      modifier = Modifier.clickable { model.notifyLabel(book.id) })
    // The author line is skipped when the author is null or only whitespace.
    book.author?.takeUnless { it.isBlank() }?.let { Text(it, color = C.text2, textAlign = TextAlign.Center) }
    // The chapter block appears only for a valid index, so an index of -1 or an empty chapter list
    // shows no chapter lines.
    if (chapterIndex in chapters.indices) {
      Spacer(Modifier.height(6.dp))
      val ch = chapters[chapterIndex]
      // A blank chapter title falls back to its 1-based number, so index 2 shows "Chapter 3".
      val label = ch.title.ifBlank { "Chapter ${chapterIndex + 1}" }
      Text(label, color = C.accent2,
        textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
      // The time left in the chapter is clamped at zero. With chEnd 600 and position 610, this
      // gives 0 rather than a negative time.
      val left = (engine.chEnd(chapterIndex) - engine.position).coerceAtLeast(0.0)
      Text("Chapter ${chapterIndex + 1} of ${chapters.size} · ${fmtTime(left)} left",
        fontSize = 12.sp, color = C.text3)
    }
    Spacer(Modifier.height(12.dp))
    // The floor of 1 keeps the slider range 0f..dur non-empty when the engine reports a zero or
    // unknown duration.
    val dur = engine.duration.toFloat().coerceAtLeast(1f)
    // While dragging, the shown position follows the drag instead of the engine.
    val shown = draggingPos.value ?: engine.position.toFloat()
    // The shown value is clamped into the slider range, because a drag value or engine position
    // can lie outside 0..dur.
    val cur = shown.coerceIn(0f, dur)
    Slider(value = cur, onValueChange = DragUpdate(draggingPos),
      onValueChangeFinished = DragEnd(draggingPos, engine),
      valueRange = 0f..dur,
      colors = SliderDefaults.colors(thumbColor = C.accent, activeTrackColor = C.accent, inactiveTrackColor = C.surface3),
      modifier = Modifier.fillMaxWidth())
    // Chapter start times are passed with the raw engine duration so the ticks can be placed along
    // the track.
    ChapterTicks(chapters.map { it.t }, engine.duration)
    // Elapsed and remaining time of the shown position.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
      Text(fmtTime(shown.toDouble()), fontSize = 12.sp, color = C.text2)
      Spacer(Modifier.weight(1f))
      // The remaining time uses the shown position, so it follows the thumb while dragging. With a
      // duration of 3600 and shown at 3000, it displays "-" plus fmtTime(600).
      Text("-" + fmtTime((engine.duration - shown).coerceAtLeast(0.0)),
        fontSize = 12.sp, color = C.text2)
    }
    Spacer(Modifier.height(8.dp))
    // Transport row around the play/pause button.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
      IconButton(onClick = { engine.prevChapter() }) { Text("⏮", color = C.text2) }
      // Both skip buttons use the engine's configured amounts, and the back button negates its
      // amount before seeking.
      SkipButton(engine.skipBack, false) { engine.seekBy(-engine.skipBack) }
      PlayPause(model, Modifier.size(68.dp), 40)
      SkipButton(engine.skipFwd, true) { engine.seekBy(engine.skipFwd) }
      IconButton(onClick = { engine.nextChapter() }) { Text("⏭", color = C.text2) }
    }
    Spacer(Modifier.height(8.dp))
    // Speed · sleep · bookmark
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
      Box {
        TextButton(onClick = { openSpeedMenu.value = true }) { Text(fmtSpeed(engine.speed), color = C.text2) }
        DropdownMenu(openSpeedMenu.value, { openSpeedMenu.value = false }) {
          // Choosing a speed applies it and closes the menu in one click. A dismiss outside the
          // menu only closes it.
          PlayerEngine.SPEEDS.forEach { s -> DropdownMenuItem(text = { Text(fmtSpeed(s.toFloat()), color = C.text2) }, onClick = { engine.setSpeed(s); openSpeedMenu.value = false }) }
        }
      }
      Box {
        // The button shows the engine's sleep label while one is set, and the generic text
        // otherwise.
        TextButton(onClick = { openSleepMenu.value = true }) { Text(engine.sleepLabel ?: "Sleep timer", color = C.text2) }
        DropdownMenu(openSleepMenu.value, { openSleepMenu.value = false }) { SleepMenuContent(engine, openSleepMenu) }
      }
      // The bookmark button gets a handler built from the model, book, engine and draft holder,
      // which can fill bmDraft for the caller.
      TextButton(onClick = BookmarkDraftAction(model, book, engine, bmDraft)) { Text("🔖", color = C.text2) }
    }
    // The whole row is clickable, so tapping the label toggles skip silence just like the switch's
    // own handler.
    Row(Modifier.fillMaxWidth().clickable(onClick = SkipSilenceToggle(engine))
      .padding(horizontal = 8.dp),
      verticalAlignment = Alignment.CenterVertically) {
      Text("Skip silence", Modifier.weight(1f), color = C.text2)
      Switch(engine.skipSilence, SkipSilenceSwitch(engine),
        colors = SwitchDefaults.colors(checkedTrackColor = C.accent))
    }
    // The bookmarks heading appears only when there is at least one bookmark, so an empty list
    // leaves no orphan title.
    if (bookmarks.isNotEmpty()) {
      Spacer(Modifier.height(8.dp))
      Text("Bookmarks", fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
    }
  }
}

/** "Chapters" heading above the chapter rows; like the bookmarks heading, only when there are any. */
@Composable
internal fun NowPlayingChaptersHeader(chapters: List<Chapter>) {
  // When the list is empty, neither the spacer nor the title is emitted.
  if (chapters.isNotEmpty()) {
    Spacer(Modifier.height(8.dp))
    Text("Chapters", fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
      modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
  }
}

/** Tapping the title posts the book's label (its title) as a message. */
internal fun AppViewModel.notifyLabel(id: String) { message = lib?.books?.get(id)?.title }
