/*
 * Renders one fixed-width book tile for a lazy list. Progress comes from the library's progressOf,
 * and the cover URL is used only when the book reports a cover. A click on the whole tile is
 * handled by BookRowOpenAction, built from the view model and the book.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.Library
import com.garmeto.gabp.data.progressOf

/**
 * Draws one 130 dp tile for b. With showLeft, the second line shows time left and a
 * progress bar is added; otherwise it shows the author.
 */
@Composable
internal fun LazyItemScope.BookCard(
    vm: AppViewModel,
    lib: Library,
    b: Book,
    showLeft: Boolean,
) {
            // Computed once per composition and shared by the time-left text and the bar.
            val p =
                lib.progressOf(
                    b.id,
                )
            Column(
                modifier =
                    Modifier
                        .width(130.dp)
                        .clickable(onClick = BookRowOpenAction(vm, b)),
            ) {
                // The URL is always built, but takeIf turns it into null when b.cover is false.
                Cover(
                    url =
                        vm.api.bookCoverUrl(b).takeIf {
                            b.cover
                        },
                    title = b.title,
                    modifier = Modifier.size(130.dp),
                )
                Spacer(Modifier.height(6.dp))
                // Two lines at most, with an ellipsis, so long titles keep tiles close in height.
                Text(
                    text = b.title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null author becomes an empty string. The empty Text is still laid out.
                Text(
                    text = if (showLeft) "${fmtDur(p.left)} left" else b.author.orEmpty(),
                    color = C.text3,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The bar shows only with the time-left line, so author tiles stay shorter.
                if (showLeft) {
                    Spacer(Modifier.height(4.dp))
                    // Takes p.pct unchanged, so the bar and the time-left line read the same
                    // progress.
                    ProgressBar(p.pct)
                }
            }
}
