/* Stand-in for the outside library io.ralraro.test (console coverage table): written from this project's callers,
 * called members only. A row renders itself for the table's columns; a column has a name and a String.format pattern
 * that pads its cells. */
package io.ralraro.test.reports.coverage.console

interface CoverageRow {
    fun toRowString(tableColumns: List<ReportColumn>): String
}

data class ReportColumn(val name: String, val columnFormat: String)
