package com.garmeto.gabp.data

/** Listening progress with derived percentage, time left and started flag. */
data class BookProgress(
  val pos: Double,
  val dur: Double,
  val finished: Boolean,
  val updated: Double
) {
  /**
   * Finished always reads 100 and zero duration reads 0; e.g. pos 30, dur 120 gives 25.
   */
  val pct: Double get() = if (finished) 100.0 else if (dur > 0) (pos / dur * 100).coerceIn(0.0, 100.0) else 0.0
  val left: Double get() = (dur - pos).coerceAtLeast(0.0)
  val started: Boolean get() = pos > 1.0
}
