/*
 * Splices replacement defaults into a text, applying updates from the last range to the first so
 * that the offsets of earlier ranges are not shifted.
 */
package io.ralraro.enterprise.internal.interpolation.update

import io.ralraro.enterprise.internal.template.TextRange

object UpdateApplier {
    fun applyUpdates(text: String, updates: List<InterpolatedDefaultUpdate>): String {
        if (updates.isEmpty()) return text

        var updated = text
        updates.sortedWith(RangeStartComparator()).forEach {
            updated = replaceRange(updated, it.range, it.updatedDefault)
        }

        return updated
    }

    fun replaceRange(text: String, range: TextRange, replacement: String): String {
        // The range end is inclusive: replacing start 1 to end 3 of "abcdef" with "X" gives
        // "aXef".
        return text.substring(0, range.start) + replacement + text.substring(range.end + 1)
    }

    // Orders updates by descending start so earlier ranges stay valid while later ones are replaced.
    private class RangeStartComparator : java.util.Comparator<InterpolatedDefaultUpdate> {
        override fun compare(left: InterpolatedDefaultUpdate, right: InterpolatedDefaultUpdate): Int {
            return compareValues(right.range.start, left.range.start)
        }
    }
}
