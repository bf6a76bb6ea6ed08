/*
 * Renders a book's offline-download UI from the view model's download tracker. DownloadControl
 * looks up this book's status entry on each composition and shows one of four views: offer, in
 * progress, downloaded or failed. Its buttons call download and remove on the tracker, and
 * cancelling or deleting goes through a confirmation dialog first. fmtBytes formats sizes for the
 * downloaded view, and OfflineBanner is a standalone notice strip.
 */
package com.garmeto.gabp.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Book

/** "2.1 GB" / "960 MB" / "0 B". */
fun fmtBytes(b: Long): String = when {
    // Thresholds are binary powers. For example, 2254857830 / 1073741824 ≈ 2.1 gives "2.1 GB", and
    // 1500 bytes gives 1500 / 1024 ≈ 1.46, which rounds to "1 KB". format uses the default locale,
    // so the decimal separator can differ.
    b >= 1L shl 30 -> "%.1f GB".format(b / (1L shl 30).toDouble())
    b >= 1L shl 20 -> "%.0f MB".format(b / (1L shl 20).toDouble())
    b >= 1L shl 10 -> "%.0f KB".format(b / (1L shl 10).toDouble())
    else -> "$b B"
}

/**
 * The offline-download control for a book. Four states: offer / in progress /
 * downloaded / failed. Removing a finished or running download asks first;
 * a failed one offers Retry and Dismiss.
 */
@Composable
fun DownloadControl(vm: AppViewModel, b: Book) {
    val dl = vm.downloads
    // A null entry means the tracker has nothing for this book, which selects the offer button.
    val st = dl.books[b.id]
    // Confirm state is keyed to the book.
    var confirm by remember(b.id) { mutableStateOf(false) }
    // The callback ignores whether the permission was granted, so the download starts either way
    // once the request returns.
    val notifAsk = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { dl.download(b) }
    fun start() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older devices skip the
        // request and download directly.
        if (Build.VERSION.SDK_INT >= 33) {
            notifAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else dl.download(b)
    }
    // The title reads st at the moment the dialog shows: a complete entry asks to remove, anything
    // else asks to cancel. Both cases call dl.remove on confirm.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TextButton({ confirm = false; dl.remove(b.id) }) {
            Text("Delete", color = C.danger) } },
        dismissButton = { TextButton({ confirm = false }) { Text("Keep") } },
        title = { Text(if (st?.complete == true) "Remove download?" else "Cancel download?") },
        text = { Text("The book stays in your library.") },
    )
    // Branch order matters. failed is checked before complete, so an entry with both flags shows
    // the failure row.
    when {
        st == null -> OutlinedButton(onClick = { start() }, modifier = Modifier.fillMaxWidth()) {
            Text(if (vm.offline) "Download (when back online)" else "Download for offline")
        }
        st.failed -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Download failed", Modifier.weight(1f), color = C.danger)
            // Retry removes the failed entry before calling download again for the same book.
            TextButton({ dl.remove(b.id); dl.download(b) }) { Text("Retry") }
            TextButton({ dl.remove(b.id) }) { Text("Dismiss") }
        }
        st.complete -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text("✓ Downloaded · ${fmtBytes(st.bytes)}", Modifier.weight(1f),
                color = C.ok, fontSize = 14.sp)
            TextButton({ confirm = true }) { Text("Delete") }
        }
        else -> Column(verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val label = when {
                    // waiting and wifiOnly come from the tracker, not from this book's entry.
                    // While waiting is nonzero, every in-progress book shows a waiting label
                    // instead of its percentage.
                    dl.waiting != 0 && dl.wifiOnly -> "Waiting for Wi‑Fi"
                    dl.waiting != 0 -> "Waiting for a connection"
                    else -> "Downloading ${st.pct.toInt()}%"
                }
                Text(label, Modifier.weight(1f), color = C.text2, fontSize = 14.sp)
                TextButton({ confirm = true }) { Text("Cancel") }
            }
            // pct is on a 0–100 scale, and the indicator takes a 0–1 fraction, e.g. 42.5 becomes
            // 0.425.
            LinearProgressIndicator(progress = { st.pct / 100f }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** An offline notice strip. */
@Composable
fun OfflineBanner(text: String) {
    // Clipping before the background keeps the fill inside the rounded corners. Padding after it
    // insets the content within that fill.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(C.surface2).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("⚡", fontSize = 14.sp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = C.text2, fontSize = 13.sp)
    }
}
