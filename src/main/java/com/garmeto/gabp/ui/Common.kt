/*
 * Shared Compose building blocks and text formatters: a dark Material theme built from the C
 * palette, a centred spinner, a cover tile that falls back to initials, a thin progress bar, and
 * functions that turn seconds and Unix timestamps into short labels. The composables mostly take
 * colours straight from C rather than from the theme. The formatters are pure apart from fmtAgo,
 * which reads the system clock.
 */
package com.garmeto.gabp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Maps the C palette onto Material 3 colour roles so stock components drawn under GabpTheme use
 * the app's colours.
 */
private val Scheme = darkColorScheme(
    primary = C.accent,
    onPrimary = Color.White,
    secondary = C.accent2,
    background = C.bg,
    onBackground = C.text,
    surface = C.bg,
    onSurface = C.text,
    surfaceVariant = C.surface2,
    onSurfaceVariant = C.text2,
    error = C.danger,
    outline = C.text3,
    surfaceContainer = C.surface,
    surfaceContainerHigh = C.surface2,
    surfaceContainerHighest = C.surface3,
)

@Composable
fun GabpTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}

// A progress spinner centred in the space it is given.
@Composable
fun CenterLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = C.accent) }
}

// Shows the image at url over a gradient; falls back to the title's initials
// when url is null or the image fails to load.
@Composable
fun Cover(url: String?, title: String, modifier: Modifier = Modifier, radius: Dp = 10.dp) {
    // Keyed on url, so a new url clears an earlier failure; it starts true for a null url so no
    // load is attempted.
    var failed by remember(url) { mutableStateOf(url == null) }
    // The gradient fills the box behind the loading image and behind the initials.
    val gradient = Brush.linearGradient(
        listOf(C.accent.copy(alpha = 0.55f), C.accent2.copy(alpha = 0.35f))
    )
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(radius))
            .background(gradient),
        contentAlignment = Alignment.Center,
    ) {
        if (failed) {
            Text(
                text = initials(title),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        } else {
            // onError sets failed, which recomposes the box to show initials in place of the
            // image.
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                onError = { failed = true },
            )
        }
    }
}

/**
 * Splits on spaces, hyphens and underscores, keeps words starting with a letter or digit, and
 * uppercases the first character of the first two; "dark_side of" gives "DS", while "(live)" gives
 * nothing and falls back to "♪".
 */
private fun initials(title: String): String {
    val words = title.split(' ', '-', '_').filter { it.isNotBlank() && it[0].isLetterOrDigit() }
    val out = words.take(2).joinToString("") { it.take(1).uppercase() }
    return out.ifEmpty { "♪" }
}

@Composable
fun ProgressBar(pct: Double, modifier: Modifier = Modifier) {
    // pct is on a 0–100 scale: 45.0 becomes 0.45f, and values below 0 or above 100 are clamped.
    LinearProgressIndicator(
        progress = { (pct / 100).toFloat().coerceIn(0f, 1f) },
        modifier = modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
        color = C.accent,
        trackColor = C.surface3,
        strokeCap = androidx.compose.ui.graphics.StrokeCap.Round,
    )
}

// Time formatting

private fun pad(n: Int) = n.toString().padStart(2, '0')

/**
 * Negative input counts as 0 and fractions are floored; 3725.9 gives h=1, m=2, x=5, so "1:02:05",
 * while 65 gives "1:05", or "0:01:05" with forceH.
 */
fun fmtTime(sec: Double, forceH: Boolean = false): String {
    val s = floor(sec.coerceAtLeast(0.0)).toInt()
    val h = s / 3600
    val m = (s % 3600) / 60
    val x = s % 60
    return if (h > 0 || forceH) "$h:${pad(m)}:${pad(x)}" else "$m:${pad(x)}"
}

/**
 * Rounds to whole seconds; under a minute gives "Ns", or "0m" when zero or negative. Minutes are
 * rounded and carried: 7170 s leaves 3570 s after hours, which is 59.5 min, rounding to 60 and
 * becoming "2h".
 */
fun fmtDur(sec: Double): String {
    var s = sec.roundToInt()
    if (s < 60) return if (s > 0) "${s}s" else "0m"
    var h = s / 3600
    var m = ((s % 3600) / 60.0).roundToInt()
    if (m == 60) { h += 1; m = 0 }
    return when {
        h == 0 -> "${m}m"
        m > 0 -> "${h}h ${m}m"
        else -> "${h}h"
    }
}

/**
 * Adds "s" for every count except exactly 1, so 0 gives "0 items".
 */
fun plural(n: Int, word: String) = "$n $word${if (n == 1) "" else "s"}"

/**
 * unix is in seconds; zero or negative gives an empty string and future times clamp to "just now".
 * Each unit truncates, and months are 30-day blocks, so 100 days gives "3mo ago".
 */
fun fmtAgo(unix: Double): String {
    if (unix <= 0.0) return ""
    val now = System.currentTimeMillis() / 1000.0
    val d = (now - unix).coerceAtLeast(0.0)
    return when {
        d < 60 -> "just now"
        d < 3600 -> "${(d / 60).toInt()}m ago"
        d < 86400 -> "${(d / 3600).toInt()}h ago"
        d < 86400.0 * 2 -> "yesterday"
        d < 86400.0 * 30 -> "${(d / 86400).toInt()}d ago"
        else -> "${(d / 86400 / 30).toInt()}mo ago"
    }
}
