/*
 * Carries a summary message, a list of mismatch descriptions and an optional failure result, and
 * prints them to the console as a tagged heading followed by a list numbered from 1.
 */
package io.ralraro.async.internal.errors

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.core.Result

class MismatchException(
    override val message: String,
    val mismatchErrors: List<String>,
    val failure: Result.Failure? = null
) : Throwable() {
    fun logMismatches(executionMode: ExecutionMode) {
        consoleLogWithTag("$message The mismatch errors are as follows:$newLine", executionMode)
        mismatchErrors.forEachIndexed { errorIndex, error ->
            consoleLog("${errorIndex + 1}. $error$newLine")
        }
    }
}
