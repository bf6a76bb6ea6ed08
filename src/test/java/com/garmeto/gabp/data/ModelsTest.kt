package com.garmeto.gabp.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    private val parts = listOf(Part(0.0, 120.0, "Part 1"), Part(120.0, 90.0, "Part 2"))

    @Test
    fun rowsArePartsUnlessChaptersOutnumberThem() {
        val twoChapters = listOf(Chapter(0.0, "A"), Chapter(120.0, "B"))
        assertEquals(listOf(BookRow(0.0, "Part 1", 120.0, true), BookRow(120.0, "Part 2", 90.0, true)),
            Book("b", "B", dur = 210.0, parts = parts, chapters = twoChapters).rows())
        // More chapters than parts: chapters, sorted, blank titles numbered, the last ending at the book's end.
        val three = listOf(Chapter(150.0, "Late"), Chapter(0.0, " "), Chapter(60.0, "Mid"))
        assertEquals(listOf(BookRow(0.0, "Chapter 1", 60.0, false), BookRow(60.0, "Mid", 90.0, false), BookRow(150.0, "Late", 60.0, false)),
            Book("b", "B", dur = 210.0, parts = parts, chapters = three).rows())
        // One part is no list of parts.
        assertEquals(listOf(BookRow(0.0, "Chapter 1", 50.0, false)),
            Book("b", "B", dur = 50.0, parts = parts.take(1), chapters = listOf(Chapter(0.0))).rows())
    }

    @Test
    fun rowPlayedByChapterEntryFinishedOrPositionPastEnd() {
        val row = BookRow(60.0, "Mid", 60.0, false)
        fun prog(pos: Double, finished: Boolean = false) = BookProgress(pos, 180.0, finished, 0.0)
        // An entry keyed within 0.5 s of the row start decides alone, either way.
        assertFalse(rowPlayed(row, prog(170.0, finished = true), mapOf("60.4" to listOf(65.0, 0.5))))
        assertTrue(rowPlayed(row, prog(0.0), mapOf("59.6" to listOf(119.0, 1.0))))
        // Entries for other chapters, or not numbers, don't.
        val other = mapOf("0" to listOf(10.0, 0.0), "x" to listOf(0.0, 0.0))
        assertTrue(rowPlayed(row, prog(0.0, finished = true), other))
        assertTrue(rowPlayed(row, prog(118.5), other))
        assertFalse(rowPlayed(row, prog(118.4), other))
        // Not started (pos ≤ 1 s): a row ending within 1.5 s of it isn't played.
        assertFalse(rowPlayed(BookRow(0.0, "Intro", 2.0, false), prog(0.8), emptyMap()))
    }
}
