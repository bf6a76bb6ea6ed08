/*
 * Draws a clickable card for a book inside a lazy list and opens the book through the view model
 * on tap. Progress is looked up in the library by the book's id, and one of three status lines
 * follows from it: finished, started with time left and a bar, or total duration.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.Library
import com.garmeto.gabp.data.progressOf

// One row of the collection list: cover, title, byline and listening progress.
@Composable
fun LazyItemScope.CollectionBookRow(vm: AppViewModel, lib: Library, b: Book) {
        // Looked up once from the library by id, so every branch below reads this same value.
        val p = lib.progressOf(b.id)
        Row(
            Modifier.fillMaxWidth().clipCard()
                .background(C.surface)
                .clickable(onClick = OpenBookAction(vm, b))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // bookCoverUrl is always called, but its result is passed only when b.cover is true;
            // otherwise Cover receives null.
            Cover(vm.api.bookCoverUrl(b).takeIf { b.cover }, b.title, Modifier.size(64.dp), 8.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the 64 dp cover and 12 dp
            // spacer, so long titles ellipsize instead of widening the row.
            Column(Modifier.weight(1f)) {
                Text(b.title, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // A blank byline is dropped, so no empty 12 sp line sits under the title.
                byline(b).takeIf { it.isNotBlank() }?.let {
                    Text(it, color = C.text3, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                Spacer(Modifier.height(4.dp))
                // Finished is checked first, so a book both finished and started shows "Finished"
                // rather than time left.
                when {
                    p.finished -> Text("Finished", color = C.ok, fontSize = 12.sp)
                    p.started -> {
                        // Started books show remaining time and then a bar filled from p.pct;
                        // unstarted books fall to the else branch and show total duration.
                        Text(fmtDur(p.left) + " left", color = C.text2, fontSize = 12.sp)
                        Spacer(Modifier.height(4.dp))
                        ProgressBar(p.pct)
                    }
                    else -> Text(fmtDur(p.dur), color = C.text2, fontSize = 12.sp)
                }
            }
        }
}
