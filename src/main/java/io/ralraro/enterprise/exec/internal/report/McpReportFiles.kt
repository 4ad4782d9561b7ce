/*
 * Pairs a protocol name with the paths of its CTRF and HTML reports.
 */
package io.ralraro.enterprise.exec.internal.report

import java.nio.file.Path

data class McpReportFiles(val protocol: String, val ctrf: Path, val html: Path)
