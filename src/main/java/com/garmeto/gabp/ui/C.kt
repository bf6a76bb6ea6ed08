/*
 * Fixed palette of fully opaque ARGB colours: a background, three surfaces, three text tones, two
 * accents, and ok and danger colours.
 */
package com.garmeto.gabp.ui

import androidx.compose.ui.graphics.Color

object C {
    val bg       = Color(0xFF0B0D12)
    val surface  = Color(0xFF141821)
    val surface2 = Color(0xFF1B2030)
    val surface3 = Color(0xFF242A3C)
    val text  = Color(0xFFECEEF5)
    val text2 = Color(0xFFA7AEC1)
    val text3 = Color(0xFF6F778C)
    val accent  = Color(0xFF8B5CF6)
    val accent2 = Color(0xFF22D3EE)
    val ok     = Color(0xFF34D399)
    val danger = Color(0xFFF43F5E)
}
