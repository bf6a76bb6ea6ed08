package com.garmeto.gabp.data

/** Per-collection progress summary. */
data class ColStats(val dur: Double, val done: Int, val pct: Double)
