/*
 * Orders chapters by their t value, earliest first.
 */
package com.garmeto.gabp.player

import com.garmeto.gabp.data.Chapter

class ChapterTimeComparator : Comparator<Chapter> {
    /**
     * Equal t values compare as 0, so their order is left to the sort.
     */
    override fun compare(a: Chapter, b: Chapter): Int = compareValues(a.t, b.t)
}
