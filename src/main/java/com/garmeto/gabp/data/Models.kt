package com.garmeto.gabp.data

import kotlin.math.abs

/** Merged book/progress so the rest of the UI can ask one question. */
fun Library.progressOf(id: String): BookProgress {
    val b = books[id]
    val p = progress[id]
    return BookProgress(
        pos = p?.pos ?: 0.0,
        dur = (p?.dur?.takeIf { it > 0 } ?: b?.dur ?: 0.0),
        finished = p?.finished ?: false,
        updated = p?.updated ?: 0.0
    )
}

fun Library.colStats(c: Collection): ColStats {
    var total = 0.0
    var done = 0
    var listened = 0.0
    for (id in c.books) {
        val p = progressOf(id)
        total += p.dur
        // Capping at duration keeps the percentage at or below 100.
        if (p.finished) { done++; listened += p.dur } else listened += minOf(p.pos, p.dur)
    }
    return ColStats(total, done, if (total > 0) listened / total * 100 else 0.0)
}

/** Rows for the book screen — parts for parted audiobooks, chapters otherwise. */
fun Book.rows(): List<BookRow> {
    val p = parts?.takeIf { it.size > 1 }
    val ch = (chapters ?: emptyList()).sortedBy { it.t }
    // Parts win only when there are several and chapters don't outnumber them.
    return if (p != null && ch.size <= p.size) {
        p.map { BookRow(it.t, it.title, it.dur, true) }
    } else {
        ch.mapIndexed { i, x ->
            val end = if (i + 1 < ch.size) ch[i + 1].t else dur
            BookRow(x.t, x.title.ifBlank { "Chapter ${i + 1}" }, end - x.t, false)
        }
    }
}

/** A row counts as played if its chapter progress entry is complete, or playback has passed its end. */
fun rowPlayed(r: BookRow, p: BookProgress, chprog: Map<String, List<Double>>): Boolean {
    chprog.forEach { (k, v) ->
        val kt = k.toDoubleOrNull() ?: return@forEach
        // Keys are start times as text; a key within half a second of the row start decides alone,
        // done when its second value reaches 1.
        if (abs(kt - r.t) < 0.5) return (v.getOrNull(1) ?: 0.0) >= 1.0
    }
    return p.finished || (p.started && p.pos >= r.t + r.dur - 1.5)
}

const val CH_DONE = 1.5
