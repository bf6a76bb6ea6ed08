package com.garmeto.gabp.data

/** Download status of a book; complete once every part is done without failure. */
data class BookDownload(
  val parts: Int,
  val done: Int,
  val bytes: Long,
  val pct: Float,
  val failed: Boolean
) {
  /**
   * A failed download is never complete; with zero parts it completes at once.
   */
  val complete: Boolean get() = !failed && done >= parts
}
