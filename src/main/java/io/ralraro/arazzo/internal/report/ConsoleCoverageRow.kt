/*
 * Renders one workflow step as a row in the console coverage table, filling each requested column
 * by its name.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.execution.RunStatus
import io.ralraro.test.reports.coverage.console.CoverageRow
import io.ralraro.test.reports.coverage.console.ReportColumn

class ConsoleCoverageRow(
    val source: String,
    val description: String? = null,
    val workflow: String,
    val step: String,
    val coveragePercentage: Int = 0,
    val result: RunStatus,
    val covered: Boolean = true,
    val stepCount: Int,
) : CoverageRow {
    /**
     * Cells are joined with " | " and wrapped in "| " and " |"; an uncovered row leaves the
     * coverage cell blank, and an unknown column name throws.
     */
    override fun toRowString(tableColumns: List<ReportColumn>): String = tableColumns.joinToString(" | ", "| ", " |") { column ->
        val value =
            when (column.name) {
                "workflow" -> workflow
                "step" -> step
                "coverage" -> if (covered) "$coveragePercentage%" else ""
                "result" -> result.label
                else -> throw Exception("Unknown column name: ${column.name}")
            }

        // The column's own format turns the raw value into the cell text.
        column.columnFormat.format(value)
    }
}
