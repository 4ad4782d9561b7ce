/*
 * Finds and deletes the CTRF JSON and HTML report files that a test or stub run leaves under a
 * report directory. Lookup and deletion walk the same target list, so they always touch the same
 * paths: <reportDir>/<subdir>/<mode>/ctrf/ctrf-report.json and .../html/index.html.
 */
package io.ralraro.enterprise.exec.internal.report

import io.ralraro.core.defaultReportDirPath
import java.nio.file.Files
import java.nio.file.Path

class ReportArtifacts(
    mode: String,
    val reportDir: Path = defaultReportDirPath,
) {
    /**
     * "mock" becomes "stub" before the check, so paths use the stub folder.
     */
    private val mode = if (mode == "mock") "stub" else mode

    init {
        require(this.mode == "test" || this.mode == "stub") {
            "Invalid mode: $mode. Mode must be either 'test' or 'stub'."
        }
    }

    /**
     * A target is kept if either file exists; with only grpc/test/html/index.html present, one
     * "grpc" entry returns, its ctrf path set though absent.
     */
    fun findExistingReports(): List<McpReportFiles> = reportTargets.map { (subdir, protocol) ->
        val base = reportDir.resolve(subdir).resolve(mode)
        McpReportFiles(protocol, base.resolve(ctrfReportPath), base.resolve(htmlReportPath))
    }.filter { Files.exists(it.ctrf) || Files.exists(it.html) }

    fun deleteReports() {
        for ((subdir, _) in reportTargets) {
            val base = reportDir.resolve(subdir).resolve(mode)
            Files.deleteIfExists(base.resolve(ctrfReportPath))
            Files.deleteIfExists(base.resolve(htmlReportPath))
        }
    }

    private companion object {
        val ctrfReportPath = Path.of("ctrf", "ctrf-report.json")
        val htmlReportPath = Path.of("html", "index.html")
        /**
         * The empty subdirectory resolves to reportDir itself, so OpenAPI and other reports sit at
         * <reportDir>/<mode>.
         */
        val reportTargets = listOf(
            Path.of("grpc") to "grpc",
            Path.of("graphql") to "graphqlsdl",
            Path.of("") to "openapi-or-other",
            Path.of("async") to "asyncapi",
        )
    }
}
