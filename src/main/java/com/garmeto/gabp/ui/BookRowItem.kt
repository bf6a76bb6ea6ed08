/*
 * Produces the item lambda a lazy chapter list calls once per index, drawing one tappable row for
 * each entry of rows. Each call looks up its row, asks rowPlayed whether it counts as played given
 * the progress and chprog, and checks whether livePos falls inside the row's span. A row is
 * current only when the book is loaded, or started and not finished, and livePos lies in the
 * half-open range [t, t + dur). Tapping a row calls vm.play for book id at that row's start time.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.BookProgress
import com.garmeto.gabp.data.BookResponse
import com.garmeto.gabp.data.BookRow
import com.garmeto.gabp.data.rowPlayed

/** One row of the chapter list, rendered inside [androidx.compose.foundation.lazy.LazyColumn]. */
internal fun bookRowItem(
    rows: List<BookRow>,
    p: BookProgress,
    d: BookResponse,
    loaded: Boolean,
    livePos: Double,
    vm: AppViewModel,
    id: String,
): @Composable LazyItemScope.(Int) -> Unit =
    { i ->
        val r = rows[i]
        val played = rowPlayed(r, p, d.chprog)
        val current =
            (loaded || (!p.finished && p.started)) && livePos >= r.t && livePos < r.t + r.dur
        Row(
            Modifier.fillMaxWidth().clickable { vm.play(id, r.t) }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 32 dp marker slot, so titles line up whichever marker a row shows.
            Box(Modifier.width(32.dp), contentAlignment = Alignment.Center) {
                when {
                    // Current is tested first, so the chapter being heard shows the dot even if it
                    // is also played; with t = 120 and dur = 60, livePos 179.9 marks this row and
                    // 180 belongs to the next.
                    current ->
                        Box(
                            Modifier.size(8.dp).background(C.accent2, CircleShape)
                        )
                    // The checkmark is shown only for played rows that are not current; every
                    // other row shows its 1-based number i + 1.
                    played ->
                        Icon(
                            Icons.Default.Check,
                            "Played",
                            Modifier.size(18.dp),
                            tint = C.ok,
                        )
                    else ->
                        Text("${i + 1}", color = C.text3, fontSize = 13.sp)
                }
            }
            // weight(1f) gives the title column the width left after the marker slot and the
            // duration text, keeping the duration at the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    r.title,
                    color =
                        when {
                            // Title colour follows the same precedence as the marker: current,
                            // then played, then the default.
                            current -> C.accent2
                            played -> C.text3
                            else -> C.text
                        },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(fmtTime(r.t), color = C.text3, fontSize = 12.sp)
            }
            Text(fmtDur(r.dur), color = C.text3, fontSize = 12.sp)
        }
        HorizontalDivider(color = C.surface2)
    }
