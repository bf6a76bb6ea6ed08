/*
 * A bookmark list row and an add/edit dialog, built in Compose on top of AppViewModel. parseTime
 * turns typed "h:mm:ss" text into seconds, and newBookmarkDraft seeds a draft with a default
 * title. BookmarkDialog keeps its editable fields in state keyed on the draft it receives. Save
 * checks the position with parseTime, then hands the values and onDismiss to the view model's add
 * or update call. Delete and Cancel close the dialog directly.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Bookmark

/** Parse "h:mm:ss" / "m:ss" / "ss" into seconds. */
internal fun parseTime(s: String): Double? {
    // Each colon-separated field must parse as a non-negative double. One to three fields are
    // accepted, and a blank or non-numeric field gives null.
    val parts = s.trim().split(":")
    if (parts.isEmpty() || parts.size > 3) return null
    var acc = 0.0
    for (p in parts) {
        val v = p.trim().toDoubleOrNull() ?: return null
        if (v < 0) return null
        // Horner-style base-60 accumulation: "1:02:03" gives ((0·60+1)·60+2)·60+3 = 3723. Fields
        // are not range-checked, so "1:75" gives 135, and fractions pass through, so "1:30.5"
        // gives 90.5.
        acc = acc * 60 + v
    }
    return acc
}

/**
 * Build a blank draft at the given position: seed the title with the current chapter's title
 * when one is at hand, otherwise "Bookmark at h:mm:ss".
 *
 * The player's chapters are only consulted when that book is the one loaded.
 */
internal fun newBookmarkDraft(vm: AppViewModel, bookId: String, t: Double): BookmarkDraft {
    val p = vm.player
    val onBook = p.book?.id == bookId
    // getOrNull makes an index outside the chapter list fall back to the time-based title instead
    // of throwing.
    val chapterTitle = if (onBook) p.chapters.getOrNull(p.chapterIndex(t))?.title
    else null
    // A null bookmark in the draft marks it as new. A chapter title that is present but blank also
    // falls back to "Bookmark at …".
    return BookmarkDraft(bookId, null, t, chapterTitle?.ifBlank { null } ?: "Bookmark at ${fmtTime(t)}")
}

/** One row: time on the left, title + optional note, overflow → edit. */
@Composable
internal fun BookmarkRow(bm: Bookmark, onClick: () -> Unit, onEdit: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 72dp width keeps times aligned down the list, whatever their digit count.
        Text(
            fmtTime(bm.t),
            color = C.accent2,
            fontSize = 13.sp,
            modifier = Modifier.width(72.dp),
        )
        // weight(1f) gives the title and note the space left between the time column and the edit
        // button.
        Column(Modifier.weight(1f)) {
            Text(bm.title.ifBlank { "Bookmark" }, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A note that is only whitespace is treated the same as a missing one, so no empty
            // line is drawn.
            val note = bm.note?.takeIf { it.isNotBlank() }
            if (note != null) {
                Text(
                    note,
                    color = C.text2,
                    fontSize = 13.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        IconButton(onClick = onEdit) { Text("⋮", color = C.text2) }
    }
    HorizontalDivider(color = C.surface2)
}

/** Add/edit bookmark dialog. Confirm saves, Delete (edit only) removes, Cancel dismisses. */
@Composable
internal fun BookmarkDialog(vm: AppViewModel, draft: BookmarkDraft, onDismiss: () -> Unit) {
    val editing = draft.bm
    // Keying remember on draft resets every field when a different draft is shown. When editing,
    // the fields start from the existing bookmark rather than the draft.
    var title by remember(draft) { mutableStateOf(editing?.title ?: draft.title) }
    var note by remember(draft) { mutableStateOf(editing?.note ?: "") }
    // forceH always shows the hour field, so the starting text matches the "h:mm:ss" label.
    var pos by remember(draft) { mutableStateOf(fmtTime(editing?.t ?: draft.t, forceH = true)) }
    var error by remember(draft) { mutableStateOf<String?>(null) }

    // An unparseable position sets error and returns, so the dialog stays open for correction.
    // Title and note are trimmed first.
    fun save() {
        val t = parseTime(pos)
        if (t == null) {
            error = "Enter the position as h:mm:ss."
            return
        }
        // A blank title is saved as "Bookmark", the same fallback BookmarkRow displays.
        val ttl = title.trim().ifBlank { "Bookmark" }
        if (editing == null) {
            vm.addBookmark(draft.bookId, t, ttl, note.trim(), onDismiss)
        } else {
            vm.updateBookmark(draft.bookId, editing.id, t, ttl, note.trim(), onDismiss)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = ::save) { Text("Save") } },
        dismissButton = {
            Row {
                // Cancel stays reachable even when a delete is available.
                if (editing != null) {
                    // The delete is sent and the dialog closes right away, without waiting for the
                    // view model.
                    TextButton(onClick = { vm.deleteBookmark(draft.bookId, editing); onDismiss() }) {
                        Text("Delete", color = C.danger)
                    }
                    Spacer(Modifier.width(8.dp))
                }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
        title = { Text(if (editing == null) "Add bookmark" else "Edit bookmark") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    title,
                    { title = it },
                    label = { Text("Title") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    note,
                    { if (it.length <= 4000) note = it },
                    label = { Text("Note (optional)") },
                    minLines = 2,
                    maxLines = 5,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        pos,
                        { pos = it; error = null },
                        label = { Text("Position (h:mm:ss)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f),
                    )
                    // Fill the position from playback — only meaningful for the loaded book.
                    val pl = vm.player
                    if (pl.book?.id == draft.bookId) {
                        // The player's position is read when the button is clicked, not when the
                        // dialog opens.
                        TextButton(onClick = { pos = fmtTime(pl.pos, forceH = true) }) {
                            Text("Now")
                        }
                    }
                }
                error?.let { Text(it, color = C.danger) }
            }
        },
    )
}
