/*
 * The answer to a lint batch: the overall result, where the config came from, the server (and
 * linter) version and one report per specification in request order.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonIgnore

data class LintBatchHttpResponse(
    val overallResult: String,
    val configProvenance: LintConfigProvenanceHttpResponse,
    val server: String,
    val reports: List<LintReportHttpResponse>,
) {
    /** The linter is part of the server, so its SARIF reports carry the server version. */
    @get:JsonIgnore
    val linterVersion: String get() = server

    @get:JsonIgnore
    val config: LintConfigProvenanceHttpResponse get() = configProvenance
}
