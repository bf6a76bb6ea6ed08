/*
 * Fills a row with a play or pause icon, a 6dp gap and a text label, all chosen from playback
 * state. Playing takes priority, then a loaded book, then the saved progress.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garmeto.gabp.data.BookProgress

@Composable
internal fun RowScope.BookScreenButtonLabel(
    isPlaying: Boolean,
    loaded: Boolean,
    p: BookProgress,
) {
            // The icon has no content description, so the text label beside it carries the
            // meaning.
            Icon(if (isPlaying) GIcons.Pause else Icons.Default.PlayArrow, null)
            Spacer(Modifier.width(6.dp))
            Text(
                if (isPlaying) "Pause"
                else if (loaded) "Resume"
                else
                    when {
                        p.finished -> "Listen again"
                        !p.started -> "Play"
                        else -> "Resume"
                    },
            )
}
