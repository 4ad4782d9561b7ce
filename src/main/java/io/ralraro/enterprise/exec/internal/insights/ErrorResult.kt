/*
 * A refusal of a lint request: the HTTP status, the error code and message, and where known the
 * request field at fault and the status an upstream server answered.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ktor.http.HttpStatusCode
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode

data class ErrorResult(
    val status: HttpStatusCode,
    val code: LintServerErrorCode,
    val message: String,
    val field: String? = null,
    val upstreamStatus: Int? = null,
)
