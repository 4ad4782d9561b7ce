/*
 * Groups one spec's statistics and coverage rows, and derives a label and a rounded coverage
 * percentage from them.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.execution.RunStatus
import kotlin.math.roundToInt

internal data class ArazzoSpecCoverageSection internal constructor(
    val specId: String,
    val specDisplayName: String? = null,
    val statistics: ArazzoResultStatistics,
    val coverageRows: List<ConsoleCoverageRow>,
) {
    val displayNameOrSpecId: String
        get() = specDisplayName ?: specId

    // Share of coverage rows that were not skipped, as a rounded percentage.
    val coveragePercentage: Int
        get() {
            // An empty row list gives 0 instead of dividing by zero.
            if (coverageRows.isEmpty()) return 0
            val covered = coverageRows.count { it.result != RunStatus.SKIPPED }
            // For example, 2 of 3 rows not skipped gives 200 / 3 = 66.67, which rounds to 67.
            return ((covered * 100).toDouble() / coverageRows.size).roundToInt()
        }
}
