/*
 * Runtime exception carrying an HTTP status, a lint server error code, a message and an optional
 * upstream HTTP status code.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ktor.http.HttpStatusCode
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode

class LintServerException3(
    val status: HttpStatusCode,
    val errorCode: LintServerErrorCode,
    override val message: String,
    val statusCode: Int? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
