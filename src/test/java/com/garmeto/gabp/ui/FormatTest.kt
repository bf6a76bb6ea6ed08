/*
 * Fixes the text that the ui formatting helpers produce for times, durations, ages, byte sizes,
 * parsed times and stripped HTML.
 */
package com.garmeto.gabp.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Locale

class FormatTest {
    @Test
    fun fmtTimeFloorsAndShowsHoursWhenNeeded() {
        // Negative values show as 0:00, seconds are floored (59.99 gives 0:59), and the hour field
        // appears from 3600 s on or when forceH is set.
        assertEquals("0:00", fmtTime(-3.0))
        assertEquals("0:59", fmtTime(59.99))
        assertEquals("59:59", fmtTime(3599.0))
        assertEquals("1:02:05", fmtTime(3725.9))
        assertEquals("0:05:00", fmtTime(300.0, forceH = true))
    }

    @Test
    fun fmtDurRoundsAndCarriesMinutesIntoHours() {
        assertEquals("0m", fmtDur(0.4))
        assertEquals("45s", fmtDur(45.0))
        assertEquals("1m", fmtDur(59.5))
        assertEquals("59m", fmtDur(3569.0))
        assertEquals("1h", fmtDur(3570.0)) // 59.5 min rounds to 60: carried, not "0h 60m" or "60m"
        assertEquals("1h 30m", fmtDur(5400.0))
        assertEquals("2h", fmtDur(7170.0))
    }

    @Test
    fun fmtAgoBands() {
        // fmtAgo takes epoch seconds, so "now" is computed in seconds; the 0.0 case expects an
        // empty string.
        val now = System.currentTimeMillis() / 1000.0
        assertEquals("", fmtAgo(0.0))
        assertEquals("just now", fmtAgo(now + 600)) // the future clamps to now
        // Each band floors: 90 s gives 1m, 2.5 h gives 2h, 30 h gives yesterday, 5.5 days gives 5d
        // and 45 days gives 1mo.
        assertEquals("1m ago", fmtAgo(now - 90))
        assertEquals("2h ago", fmtAgo(now - 2.5 * 3600))
        assertEquals("yesterday", fmtAgo(now - 30 * 3600))
        assertEquals("5d ago", fmtAgo(now - 5.5 * 86400))
        assertEquals("1mo ago", fmtAgo(now - 45 * 86400))
    }

    @Test
    fun fmtBytesPicksBinaryUnits() {
        val saved = Locale.getDefault()
        // The US locale fixes '.' as the decimal separator; the finally block restores the default
        // for other tests.
        Locale.setDefault(Locale.US)
        try {
            assertEquals("1023 B", fmtBytes(1023))
            assertEquals("1 KB", fmtBytes(1024))
            // 1,006,632,960 is exactly 960 × 1024², and 2,254,857,830 is about 2.1 × 1024³.
            assertEquals("960 MB", fmtBytes(1_006_632_960))
            assertEquals("2.1 GB", fmtBytes(2_254_857_830))
        } finally { Locale.setDefault(saved) }
    }

    @Test
    fun parseTimeReadsBase60AndRejectsBadInput() {
        // 1:02:03 is 3600 + 120 + 3 = 3723. Only the last field may carry a fraction, as in 1:30.5
        // = 90.5.
        assertEquals(3723.0, parseTime(" 1:02:03 ")!!, 0.0)
        assertEquals(90.5, parseTime("1:30.5")!!, 0.0)
        assertEquals(42.0, parseTime("42")!!, 0.0)
        for (bad in listOf("", "1:", "1:2:3:4", "1:-5", "a:10"))
            assertNull(bad, parseTime(bad))
    }

    @Test
    fun stripHtmlKeepsBreaksAndDecodesEntities() {
        // Paragraph ends become a blank line, <br> becomes a newline, other tags are dropped, and
        // tag names match in any case.
        assertEquals("One & two\n\nThree\nfour", stripHtml("<p>One &amp; <b>two</b></P><p>Three<BR />four</p>"))
        // &nbsp; becomes a plain space.
        assertEquals("\"x\" 'y' <z>", stripHtml("&quot;x&quot;&nbsp;&#39;y&#39; &lt;z&gt;"))
    }
}
