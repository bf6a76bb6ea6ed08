/*
 * Draws one collection as a clickable grid cell with a square cover, a name of up to two lines, a
 * one-line subtitle and an optional progress bar. The library's colStats result supplies the
 * duration shown in the subtitle and the fraction for the progress bar. A tap is routed through
 * CollectionClickAction to the view model's openCollection with the collection's id.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Collection
import com.garmeto.gabp.data.Library
import com.garmeto.gabp.data.colStats

// Opens the collection; a one-book collection opens its book instead.
private class CollectionClickAction(private val vm: AppViewModel, private val c: Collection) : () -> Unit {
    override fun invoke() { vm.openCollection(c.id) }
}

// Grid cell showing one collection on the home screen: cover, name, subtitle and progress.
@Composable
fun LazyGridItemScope.CollectionCard(vm: AppViewModel, lib: Library, c: Collection) {
        val st = lib.colStats(c)
        // Non-null only when the collection holds exactly one book id and that id is present in
        // the library; zero or several books give null.
        val single = c.books.singleOrNull()?.let { lib.books[it] }
        // Cover precedence: the single book's cover, then the collection's own image flag, then
        // the first book with a cover.
        val cover =
            when {
                single != null -> vm.api.bookCoverUrl(single)
                c.image -> vm.api.colCoverUrl(c)
                else ->
                    c.books
                        .firstNotNullOfOrNull { lib.books[it]?.takeIf { b -> b.cover } }
                        ?.let(vm.api::bookCoverUrl)
            }
        Column(
            Modifier.clickable(onClick = CollectionClickAction(vm, c)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Cover(cover, c.name, Modifier.fillMaxWidth().aspectRatio(1f))
            Spacer(Modifier.height(6.dp))
            Text(
                c.name,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // A blank author is treated as absent, so the subtitle falls back to the duration.
            val author = single?.author?.takeIf { it.isNotBlank() }
            val sub =
                if (single != null) {
                    author ?: fmtDur(st.dur)
                } else {
                    "${plural(c.books.size, "book")} · ${fmtDur(st.dur)}"
                }
            Text(
                sub,
                color = C.text3,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A zero fraction hides both the spacer and the bar.
            if (st.pct > 0.0) {
                Spacer(Modifier.height(4.dp))
                ProgressBar(st.pct)
            }
        }
}
