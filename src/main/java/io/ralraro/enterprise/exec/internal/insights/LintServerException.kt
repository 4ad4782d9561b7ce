/*
 * An unchecked exception that carries a LintServerErrorCode and a context string, and passes its
 * message on to RuntimeException.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode

internal class LintServerException(
    val code: LintServerErrorCode,
    val context: String,
    override val message: String
) : RuntimeException(message)
