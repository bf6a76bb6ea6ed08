/*
 * Plain immutable value holding t, title, dur and isPart; unlike BookResponse it has no
 * serialization annotation.
 */
package com.garmeto.gabp.data

data class BookRow(val t: Double, val title: String, val dur: Double, val isPart: Boolean)
