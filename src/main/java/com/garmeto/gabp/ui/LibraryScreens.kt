/*
 * Builds the Compose UI for the top bar, home, collection and book screens, along with small
 * shared helpers for text and layout. Each screen reads the loaded library from the view model and
 * shows CenterLoading until it exists. The home screen places the greeting and the offline,
 * continue and recent book strips as full-width rows of one adaptive grid, so only collection
 * cards flow into its columns. The book screen starts with progress from the library, asks for
 * per-book details once per id, and lets the details overwrite that progress when they arrive.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.Screen
import com.garmeto.gabp.data.Book
import com.garmeto.gabp.data.BookProgress
import com.garmeto.gabp.data.BookRow
import com.garmeto.gabp.data.ColStats
import com.garmeto.gabp.data.Library
import com.garmeto.gabp.data.colStats
import com.garmeto.gabp.data.progressOf
import com.garmeto.gabp.data.rows
import com.garmeto.gabp.player.PlayerEngine

import java.util.Calendar

// ---------- Top bar ----------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GabpTopBar(vm: AppViewModel, title: String, showBack: Boolean) {
    // Expanded flag for the overflow menu, remembered across recompositions; the More button sets
    // it and CloseMenuAction clears it, both on dismiss and from the menu item.
    val menu = remember { mutableStateOf(false) }
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (showBack) IconButton(onClick = BackAction(vm)) { BackIcon() }
        },
        actions = {
            if (vm.refreshing) {
                // While a refresh runs, the spinner takes the refresh button's place, so no second
                // refresh can be started from this bar until vm.refreshing turns false.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp).padding(end = 4.dp), strokeWidth = 2.dp
                )
            } else {
                IconButton(onClick = RefreshAction(vm)) { RefreshIcon() }
            }
            IconButton(onClick = OpenMenuAction(menu)) { MoreIcon() }
            DropdownMenu(expanded = menu.value, onDismissRequest = CloseMenuAction(menu)) {
                // Handing the close action to the items lets each one dismiss the menu itself.
                MenuItems(vm, CloseMenuAction(menu))
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = C.bg),
    )
}

@Composable
private fun BackIcon() { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

@Composable
private fun RefreshIcon() { Icon(Icons.Default.Refresh, "Refresh") }

@Composable
private fun MoreIcon() { Icon(Icons.Default.MoreVert, "More") }

// The overflow menu; Settings is reached only from here.
@Composable
private fun MenuItems(vm: AppViewModel, close: () -> Unit) {
    // close() runs before vm.open, so the menu is already dismissed when the screen changes.
    DropdownMenuItem(text = { Text("Settings") }, onClick = { close(); vm.open(Screen.Settings) })
}

@Composable
internal fun SectionTitle(text: String) {
    // Shared style for every section heading on these screens, including the details header.
    Text(text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

/**
 * The hour comes from Calendar.getInstance, so the device's default time zone applies.
 */
private fun greeting(): String {
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when {
        // Bounds are exclusive: 04:59 gives hour 4 and "Good night", 05:00 gives "Good morning",
        // and 17:30 gives hour 17 and "Good afternoon".
        h < 5 -> "Good night"; h < 12 -> "Good morning"
        h < 18 -> "Good afternoon"; else -> "Good evening"
    }
}

/**
 * Null or blank parts are dropped before joining. Author "A" with narrator "B" gives "A · read by
 * B", narrator alone gives "read by B", and neither gives an empty string, which the book header
 * hides.
 */
internal fun byline(b: Book): String =
    listOfNotNull(b.author?.takeIf { it.isNotBlank() },
        b.narrator?.takeIf { it.isNotBlank() }?.let { "read by $it" })
        .joinToString(" · ")

// ---------- Home ----------

@Composable
fun HomeScreen(vm: AppViewModel) {
    // With no library yet, the screen composes only the loader and returns early.
    val lib = vm.lib ?: run { CenterLoading(); return }

    // Pairs each book with its progress, keeps only started and unfinished ones, and takes up to
    // 12, most recently updated first.
    val cont = lib.books.values.map { it to lib.progressOf(it.id) }
        .filter { it.second.started && !it.second.finished }
        .sortedByDescending { it.second.updated }.take(12)

    // With six or fewer books this list is empty and the whole section is hidden; otherwise it
    // holds the 12 most recently added.
    val recent = if (lib.books.size > 6)
        lib.books.values.sortedByDescending { it.added }.take(12) else emptyList()

    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Spanning maxLineSpan makes each section fill a whole grid row, so only the collection
        // cards share the adaptive 150dp columns.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)) {
                Greeting(greeting())
            }
        }

        // Available offline
        val download = vm.downloads
        // Keeps only downloads marked complete and looks each id up in the library; ids the
        // library lacks are dropped, and the rest are sorted by title.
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
                        // Keyed by book id so each card keeps its state when the order changes
                        // after a progress update.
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
        // The Collections heading is always shown; this placeholder fills in only when the library
        // has none.
        if (lib.collections.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { NoCollections() }
        }
        // These are the only grid items without a full span, so they are laid out in the adaptive
        // columns.
        items(lib.collections, key = { it.id }) { c ->
            CollectionCard(vm, lib, c)
        }
    }
}

@Composable
private fun BookRowStrip(vm: AppViewModel, lib: Library, books: List<Book>, showLeft: Boolean) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Lazy keys must be unique, so a list passed in here must not hold the same book twice.
        items(books, key = { it.id }) { b ->
            BookCard(vm, lib, b, showLeft)
        }
    }
}

@Composable
private fun Greeting(text: String) {
    Text(text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun DownloadedHeader() { SectionTitle("Available offline") }

@Composable
private fun ContinueHeader() { SectionTitle("Continue listening") }

@Composable
private fun RecentHeader() { SectionTitle("Recently added") }

@Composable
private fun CollectionsHeader() { SectionTitle("Collections") }

@Composable
private fun NoCollections() {
    Text("No collections yet.", color = C.text3)
}

/** A wide card for a started book: cover, title, time left and a progress bar; opens the book. */
@Composable
private fun ContinueCard(vm: AppViewModel, lib: Library, book: Book, progress: BookProgress) {
    // clipCard comes before background so the fill gets rounded corners, and padding comes after
    // clickable so the whole card, padding included, takes the tap.
    Row(
        Modifier.width(280.dp).clipCard().background(C.surface)
            .clickable(onClick = OpenBookAction(vm, book)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A URL is passed only when book.cover is true; otherwise Cover receives null.
        Cover(vm.api.bookCoverUrl(book).takeIf { book.cover }, book.title, Modifier.size(64.dp), 8.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(book.title, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // Shows remaining time only, since this card appears just for books that are started
            // and not finished.
            Text(fmtDur(progress.left) + " left", color = C.text2, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            ProgressBar(progress.pct)
        }
    }
}

// ---------- Collection ----------

@Composable
fun CollectionScreen(vm: AppViewModel, cid: String) {
    val lib = vm.lib ?: run { CenterLoading(); return }
    // An id missing from the current library leads to the "gone" message instead of an empty list.
    val col = lib.collections.firstOrNull { it.id == cid }
    if (col == null) {
        Text("This collection is gone.", modifier = Modifier.padding(16.dp)); return
    }
    // Ids in the collection that the library lacks are dropped, so the header and the rows see
    // only known books.
    val bs = col.books.mapNotNull { lib.books[it] }
    val st: ColStats = lib.colStats(col)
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

internal fun Modifier.clipCard() = clip(RoundedCornerShape(12.dp))

/**
 * Order matters here. br and closing p tags become newlines before the general tag pattern erases
 * all tags, and entities are decoded last so "&lt;b&gt;" stays visible as text. For example,
 * "a<br/>b</p>" becomes "a\nb\n\n" and then "a\nb" after trim.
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

    // Keyed on id, this runs once per book shown and fetches details only when vm.details has none
    // cached.
    LaunchedEffect(id) {
        if (vm.details[id] == null) vm.loadBook(id)
    }

    val listed = lib.books[id]
    val d = vm.details[id]
    // Prefers the detail copy of the book, falls back to the library entry, and shows the loader
    // if neither exists.
    val book = d?.book ?: listed ?: run { CenterLoading(); return }
    var prog = lib.progressOf(id)
    // Detail progress overrides position and finished, but its duration is used only when
    // positive. A detail dur of 0 keeps the library's duration.
    if (d != null && d.progress != null) {
        val p = d.progress
        prog = prog.copy(pos = p.pos, finished = p.finished,
            dur = if (p.dur > 0) p.dur else prog.dur)
    }

    // Keyed on id, so the expanded description and any open bookmark draft reset when another book
    // is opened.
    var showAll by remember(id) { mutableStateOf(false) }
    val bmDraft = remember(id) { mutableStateOf<BookmarkDraft?>(null) }
    // The dialog stays while a draft exists; its dismiss callback clears the draft and removes it.
    bmDraft.value?.let { draft ->
        BookmarkDialog(vm, draft) { bmDraft.value = null }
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
        // Until details arrive, a spinner stands in for the chapter and bookmark sections.
        if (d == null) {
            item { LoadingRow() }
        } else {
            // Rows come from the detail copy of the book, not the library entry.
            val detailRows = d.book.rows()
            if (detailRows.isNotEmpty()) {
                item { DetailsHeader(detailRows) }
                items(detailRows.size, itemContent = bookRowItem(detailRows, prog, d, isCurrent, livePos, vm, id))
            }
            if (d.bookmarks.isNotEmpty()) {
                item { BookmarksSection(d, bmDraft, id, vm) }
            }
        }
    }
}

@Composable
private fun BookHeader(
    vm: AppViewModel, listed: Book?, book: Book, prog: BookProgress, isCurrent: Boolean,
    player: PlayerEngine, id: String,
) {
    // Playing only counts for the book the player holds.
    val isPlaying = isCurrent && player.playing
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The offline banner sits at the top of the header, above the cover.
        if (vm.offline) OfflineBanner("Offline: showing what is saved on this phone.")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Cover(vm.api.bookCoverUrl(book).takeIf { book.cover }, book.title, Modifier.size(120.dp))
            Spacer(Modifier.width(16.dp))
            Column {
                Text(book.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                byline(book).takeIf { it.isNotBlank() }?.let { Text(it, color = C.text2, fontSize = 14.sp) }
                // Started and unfinished books show time left; all others, finished ones included,
                // show the full duration.
                Text(if (prog.started && !prog.finished) fmtDur(prog.left) + " left" else fmtDur(prog.dur),
                    color = C.text3, fontSize = 13.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the play button take whatever width the Now playing button leaves
            // free.
            Button(onClick = BookScreenPlayToggle(isPlaying, player, vm, id), modifier = Modifier.weight(1f)) {
                BookScreenButtonLabel(isPlaying, isCurrent, prog)
            }
            // Now Playing shows the loaded book, so it is offered only for that one.
            if (isCurrent) {
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = BookScreenOpenPlayer(vm)) { Text("Now playing") }
            }
        }
        // Shown as the Settings downloads section is: to users who may download, and for a book
        // already on the phone so it stays removable. The list entry carries the part counts.
        if (listed != null && (vm.user?.canDownload == true || vm.downloads.books.containsKey(id))) {
            DownloadControl(vm, listed)
        }
    }
}

/** Collapsed to four lines; "more" shows once the text is cut, "less" while it is expanded. */
@Composable
private fun Description(text: String, showAll: Boolean, onToggle: (Boolean) -> Unit) {
    // Keyed on text, so new text starts as not cut.
    var cut by remember(text) { mutableStateOf(false) }
    Column(Modifier.padding(top = 16.dp)) {
        // The layout callback updates cut only while collapsed, so expanding does not clear the
        // flag, and "less" is shown from showAll alone. Text that fits in four lines leaves cut
        // false, and no toggle appears.
        Text(stripHtml(text), color = C.text2, maxLines = if (showAll) Int.MAX_VALUE else 4,
            overflow = TextOverflow.Ellipsis, onTextLayout = { if (!showAll) cut = it.hasVisualOverflow })
        if (showAll || cut) {
            Text(if (showAll) "less" else "more", color = C.accent2, fontSize = 13.sp,
                modifier = Modifier.clickable { onToggle(!showAll) }.padding(vertical = 6.dp))
        }
    }
}

@Composable
private fun LoadingRow() {
    // Fills the row width and centers a small spinner in it.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

// rows() gives parts or chapters, never a mix, so the first row names the list.
@Composable
private fun DetailsHeader(rows: List<BookRow>) {
    // Reads rows[0], so rows must not be empty; BookScreen calls this only after checking
    // isNotEmpty.
    SectionTitle(if (rows[0].isPart) "Parts" else "Chapters")
}
