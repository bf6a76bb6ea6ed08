/*
 * Builds four filled vector icons once, when the object is first initialised, from SVG path
 * strings; each passes through icon, which parses the string and wraps it in a 24 by 24
 * ImageVector.
 */
package com.garmeto.gabp.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object GIcons {
    val Pause       = icon("Pause",        "M6,19h4V5H6v14zM14,5v14h4V5h-4z")
    val SkipPrevious = icon("SkipPrevious","M6,6h2v12H6zM9.5,12l8.5,6V6z")
    val SkipNext    = icon("SkipNext",     "M6,18l8.5,-6L6,6v12zM16,6v12h2V6h-2z")
    val Replay      = icon("Replay",       "M12,5V1L7,6l5,5V7c3.31,0 6,2.69 6,6s-2.69,6 -6,6 -6,-2.69 -6,-6H4c0,4.42 3.58,8 8,8s8,-3.58 8,-8 -3.58,-8 -8,-8z")

    /**
     * The viewport of 24 by 24 equals the 24dp size, so one path unit maps to one dp; d must be
     * valid SVG path syntax for addPathNodes.
     */
    private fun icon(name: String, d: String) =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            pathData = addPathNodes(d),
            fill = SolidColor(Color.Black),
        ).build()
}
