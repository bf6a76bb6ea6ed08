/*
 * Draws the top of a collection page: a 110 dp cover beside the name, the book count with total
 * duration, and a finished count. An optional description follows, with its HTML stripped.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.ColStats
import com.garmeto.gabp.data.Collection

@Composable
fun LazyItemScope.CollectionHeader(collection: Collection, vm: AppViewModel, books: List<Book>, stats: ColStats) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The collection's own image wins when its image flag is set. Otherwise the first book
        // flagged with a cover is used, so books [A(cover=false), B(cover=true)] give B's URL.
        // With no such book, Cover receives null.
        val coverSrc = if (collection.image) vm.api.colCoverUrl(collection) else books.firstOrNull { it.cover }?.let { vm.api.bookCoverUrl(it) }
        Cover(coverSrc, collection.name, Modifier.size(110.dp))
        Spacer(Modifier.width(16.dp))
        Column {
            Text(collection.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The count comes from the books list passed in, while the duration comes from stats.
            Text(plural(books.size, "book") + " · " + fmtDur(stats.dur), color = C.text2)
            // A done count of zero hides this line.
            if (stats.done > 0) Text("${stats.done} finished", color = C.ok, fontSize = 13.sp)
        }
    }
    // A null, empty or whitespace-only description drops both the spacer and the text.
    val desc = collection.description?.takeIf { it.isNotBlank() }
    if (desc != null) {
        Spacer(Modifier.height(10.dp))
        Text(stripHtml(desc), color = C.text2)
    }
}
