/*
 * Builds the scrollable settings screen from the view model's player, downloads, store, api and
 * user state, reading every shown value fresh on each composition. Each control only reports a
 * pick or flip back to the view model, through the player's setting calls, the download calls or
 * logout, and the screen redraws from whatever state those calls leave. Four private helpers give
 * the headings, chip choices, switch rows and key/value rows a shared layout.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Api

import kotlinx.serialization.json.JsonPrimitive

// ── Settings ──
@Composable
fun SettingsScreen(vm: AppViewModel) {
    val pl = vm.player
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Heading("Playback")
        // The stored number defaults to 15.0 and is truncated by toInt; if it matches no option,
        // no chip shows as selected. The label shows whole minutes only for multiples of 60, so 45
        // becomes "45s" and 60 becomes "1m".
        Choice("Skip back", listOf(5, 10, 15, 30, 45, 60), pl.numSetting("skipBack", 15.0).toInt(),
            { if (it % 60 != 0) "${it}s" else "${it / 60}m" }) {
            pl.changeSetting("skipBack", JsonPrimitive(it))
        }
        // 90 is not a multiple of 60, so it shows as "90s", not "1.5m".
        Choice("Skip forward", listOf(10, 15, 30, 45, 60, 90), pl.numSetting("skipFwd", 30.0).toInt(),
            { if (it % 60 != 0) "${it}s" else "${it / 60}m" }) {
            pl.changeSetting("skipFwd", JsonPrimitive(it))
        }
        // Zero is labelled "None" instead of "0s".
        Choice("Sleep timer fade", listOf(0, 5, 10, 30, 60, 120), pl.numSetting("sleepFade", 10.0).toInt(),
            { if (it == 0) "None" else "${it}s" }) {
            pl.changeSetting("sleepFade", JsonPrimitive(it))
        }
        // Each switch writes a boolean JsonPrimitive under the same key its flagSetting reads.
        // Auto-advance and smart rewind default to on; the next two default to off.
        Toggle("Auto-advance", "Start the next book in a collection when one ends",
            pl.flagSetting("autoAdvance", true)) { pl.changeSetting("autoAdvance", JsonPrimitive(it)) }
        Toggle("Smart rewind", "Replay a few seconds after a long pause (5\u201330s)",
            pl.flagSetting("smartRewind", true)) { pl.changeSetting("smartRewind", JsonPrimitive(it)) }
        Toggle("Speed per book", "Remember a separate playback speed for each book",
            pl.flagSetting("speedPerBook", false)) { pl.changeSetting("speedPerBook", JsonPrimitive(it)) }
        Toggle("Headset buttons skip",
            "Next/previous on headphones and the lock screen skip back/forward instead of changing chapter",
            pl.flagSetting("headsetSkip", false)) { pl.changeSetting("headsetSkip", JsonPrimitive(it)) }
        Spacer(Modifier.height(20.dp))

        Heading("This phone")
        // Skip silence is read from and written through its own player members, not the keyed
        // settings used above.
        Toggle("Skip silence", "Shorten quiet gaps while playing", pl.skipSilence) { pl.toggleSkipSilence(it) }

        val dl = vm.downloads
        // The section also shows when the user may not download but entries already exist, so
        // those can still be seen and removed.
        if ((vm.user?.canDownload == true) || dl.books.isNotEmpty()) {
            // The flag lives inside this branch, so an open dialog is dropped if the branch leaves
            // composition. Confirming calls removeAll and then closes the dialog.
            var confirmAll by remember { mutableStateOf(false) }
            if (confirmAll) {
                AlertDialog(
                    onDismissRequest = { confirmAll = false },
                    confirmButton = { TextButton(onClick = { dl.removeAll(); confirmAll = false }) { Text("Remove") } },
                    dismissButton = { TextButton(onClick = { confirmAll = false }) { Text("Cancel") } },
                    title = { Text("Remove all downloads?") },
                    text = { Text("Frees ${fmtBytes(dl.bytesUsed)}. Books stay in your library.") },
                )
            }
            Spacer(Modifier.height(20.dp))
            Heading("Downloads")
            // Only complete entries are counted, while the emptiness checks count every entry. A
            // partial download therefore shows the remove button even when this count is 0.
            val n = dl.books.values.count { it.complete }
            Info("Space used", "${fmtBytes(dl.bytesUsed)} \u00b7 ${plural(n, "book")}")
            Toggle("Wi\u2011Fi only", "Download books only on Wi\u2011Fi (unmetered) connections",
                dl.wifiOnly) { dl.changeWifiOnly(it) }
            if (dl.books.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { confirmAll = true }) { Text("Remove all downloads") }
            }
        }

        val store = vm.store
        val pending = store.pendingCount
        // The row appears only when offline or when changes are pending. Offline with 0 pending
        // reads "Offline · nothing waiting"; otherwise it shows the pending count.
        if (vm.offline || pending > 0) {
            Spacer(Modifier.height(12.dp))
            Info("Sync", if (pending == 0) "Offline \u00b7 nothing waiting" else "${plural(pending, "change")} waiting to sync")
        }
        Spacer(Modifier.height(20.dp))

        Heading("Account")
        val server = vm.api.server
        // Any server that does not equal either Api constant is labelled "Custom".
        val serverName = when (server) {
            Api.LIVE_URL -> "Live"
            Api.BETA_URL -> "Beta"
            else -> "Custom"
        }
        val user = vm.user
        // Falls back to the username when the name is null or blank, and to an empty string when
        // there is no user.
        Info("Signed in as", user?.name?.takeIf { it.isNotBlank() } ?: user?.username.orEmpty())
        Info("Server", "$serverName \u00b7 ${vm.api.server}")
        Info("App version", "0.6.0 (6)")
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = { vm.logout() }) { Text("Sign out") }
        Text(
            "To use the other server, sign out and pick it on the sign-in screen.",
            color = C.text3, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)
        )
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, color = C.accent2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 8.dp))
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choice(label: String, options: List<Int>, value: Int, fmt: (Int) -> String, onPick: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Text(label)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { o ->
                FilterChip(selected = o == value, onClick = { if (o != value) onPick(o) },
                    label = { Text(fmt(o)) })
            }
        }
    }
}

@Composable
private fun Toggle(title: String, desc: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row sends the opposite of the current on value. The Switch sends its
    // own new state, so both paths end in the same onChange.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!on) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(desc, color = C.text2, fontSize = 13.sp)
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked = on, onCheckedChange = onChange)
    }
    // The divider is drawn under every toggle row, including the last one in a section.
    HorizontalDivider(color = C.surface2)
}

@Composable
private fun Info(key: String, value: String) {
    // Keys sit in a fixed 110 dp column, and values take the remaining width. Top alignment keeps
    // the key level with the first line of a wrapped value.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text(key, modifier = Modifier.width(110.dp), color = C.text2)
        Text(value, modifier = Modifier.weight(1f))
    }
}
