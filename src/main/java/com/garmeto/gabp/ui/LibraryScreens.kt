package com.garmeto.gabp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.ColStats
import com.garmeto.gabp.data.Library
import com.garmeto.gabp.data.colStats
import com.garmeto.gabp.data.progressOf
import com.garmeto.gabp.data.rows

import java.util.Calendar

// ---------- Top bar ----------

@Composable
fun GabpTopBar(vm: AppViewModel, title: String, showBack: Boolean) {
    var menu by remember { mutableStateOf(false) }
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (showBack) IconButton(onClick = { vm.back() }) { BackIcon() }
        },
        actions = {
            if (vm.refreshing) {
                // The spinner takes the refresh button's place, so no refresh can be tapped while
                // one runs.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp).padding(end = 4.dp), strokeWidth = 2.dp
                )
            } else {
                IconButton(onClick = { vm.refresh() }) { RefreshIcon() }
            }
            IconButton(onClick = { menu = true }) { MoreIcon() }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                MenuItems(vm) { menu = false }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = C.bg),
    )
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

private fun greeting(): String {
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when {
        // Hours 0–4 night, 5–11 morning, 12–17 afternoon, 18–23 evening.
        h < 5 -> "Good night"; h < 12 -> "Good morning"
        h < 18 -> "Good afternoon"; else -> "Good evening"
    }
}

/**
 * Blank or null parts are dropped. Author "A" and narrator "B" give "A · read by B"; neither gives
 * "".
 */
private fun byline(b: Book): String =
    listOfNotNull(b.author?.takeIf { it.isNotBlank() },
        b.narrator?.takeIf { it.isNotBlank() }?.let { "read by $it" })
        .joinToString(" · ")

// ---------- Home ----------

@Composable
fun HomeScreen(vm: AppViewModel) {
    // Nothing below can render without the library, so return after the loader.
    val lib = vm.lib ?: run { CenterLoading(); return }

    // Only books started but not finished, most recently updated first, at most 12.
    val cont = lib.books.values.map { it to progressOf(lib, it.id) }
        .filter { it.second.started && !it.second.finished }
        .sortedByDescending { it.second.updated }.take(12)

    // The recent strip appears only when the library has more than 6 books, showing the 12 newest
    // by added.
    val recent = if (lib.books.size > 6)
        lib.books.values.sortedByDescending { it.added }.take(12) else emptyList()

    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)) {
                Greeting(greeting())
            }
        }

        // Available offline
        val download = vm.downloads
        // Only complete downloads whose ids still exist in the library, sorted by title.
        val off = download.books.filterValues { it.complete }.keys
            .mapNotNull { lib.books[it] }.sortedBy { it.title }
        if (off.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    DownloadedHeader()
                    BookRowStrip(vm, lib, off, true)
                }
            }
        }

        // Continue listening
        if (cont.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    ContinueHeader()
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Lazy keys must be unique; the book id keeps each card's state across
                        // reorders.
                        items(cont.size, key = { cont[it].first.id }) { i ->
                            ContinueCard(vm, lib, cont[i].first, cont[i].second)
                        }
                    }
                }
            }
        }

        // Recently added
        if (recent.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    RecentHeader()
                    BookRowStrip(vm, lib, recent, true)
                }
            }
        }

        // Collections
        item(span = { GridItemSpan(maxLineSpan) }) { CollectionsHeader() }
        // The Collections header always shows; this placeholder fills it when there are none.
        if (lib.collections.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { NoCollections() }
        }
        items(lib.collections, key = { it.id }) { c ->
            CollectionCard(vm, lib, c)
        }
    }
}

@Composable
private fun BookRowStrip(vm: AppViewModel, lib: Library, books: List<Book>, showLeft: Boolean) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(books, key = { it.id }) { b ->
            BookCard(vm, lib, b, showLeft)
        }
    }
}

// ---------- Collection ----------

@Composable
fun CollectionScreen(vm: AppViewModel, cid: String) {
    val lib = vm.lib ?: run { CenterLoading(); return }
    val col = lib.collections.firstOrNull { it.id == cid }
    // No collection matches cid, so show a message instead of an empty list.
    if (col == null) {
        Text("This collection is gone.", modifier = Modifier.padding(16.dp)); return
    }
    // Ids with no entry in lib.books are dropped, so the list can be shorter than col.books.
    val bs = col.books.mapNotNull { lib.books[it] }
    val st: ColStats = colStats(lib, col)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { CollectionHeader(col, vm, bs, st) }
        items(bs, key = { it.id }) { b ->
            CollectionBookRow(vm, lib, b)
        }
    }
}

// ---------- Book ----------

private fun Modifier.clip10() = clip(RoundedCornerShape(12.dp))

/**
 * Tag order matters: br and closing p become newlines before the catch-all tag strip would erase
 * them. Example: "a<br/>b</p>" becomes "a\nb", since trim drops the trailing blank lines.
 */
fun stripHtml(s: String): String = s
    .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
    .replace(Regex("</p>", RegexOption.IGNORE_CASE), "\n\n")
    .replace(Regex("<[^>]+>"), "")
    .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
    .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
    .trim()

@Composable
fun BookScreen(vm: AppViewModel, id: String) {
    val lib = vm.lib ?: run { CenterLoading(); return }

    // Keyed on id, so it reruns only when the book changes, and it fetches only when no details
    // are cached.
    LaunchedEffect(id) {
        if (vm.details[id] == null) vm.loadBook(id)
    }

    val listed = lib.books[id]
    val d = vm.details[id]
    // Prefer loaded details, then the list entry; with neither, show the loader and return before
    // using any book fields.
    val book = d?.book ?: listed ?: run { CenterLoading(); return }
    var prog = progressOf(lib, id)
    // Detail progress overrides the list's pos and finished. A detail dur of zero or less keeps
    // the list's dur.
    if (d != null && d.progress != null) {
        val p = d.progress
        prog = prog.copy(pos = p.pos, finished = p.finished,
            dur = if (p.dur > 0) p.dur else prog.dur)
    }

    // Keyed on id so the description expansion and any open bookmark draft reset when moving to
    // another book.
    var showAll by remember(id) { mutableStateOf(false) }
    var bmDraft by remember(id) { mutableStateOf<BookmarkDraft?>(null) }
    bmDraft?.let { draft ->
        BookmarkDialog(vm, draft) { bmDraft = null }
    }

    val player = vm.player
    val isCurrent = player.book?.id == id
    // Live player position only applies when this book is the one loaded
    val livePos = if (isCurrent) player.position else prog.pos

    LazyColumn(
        modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
    ) {
        item {
            BookHeader(vm, listed, book, prog, isCurrent, player, id)
        }
        if (!book.desc.isNullOrBlank()) {
            item { Description(book.desc!!, showAll) { showAll = it } }
        }
        if (d == null) {
            item { LoadingRow() }
        } else {
            val detailRows = rows(d.book)
            if (detailRows.isNotEmpty()) {
                item { DetailsHeader(detailRows) }
                items(detailRows.size) { i ->
                    DetailRow(detailRows[i], prog, d, isCurrent, livePos, vm, id)
                }
            }
            if (d.bookmarks.isNotEmpty()) {
                item { BookmarksSection(d, { bmDraft = it }, id, vm) }
            }
        }
    }
}
