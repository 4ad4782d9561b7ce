/*
 * A single callback that receives an execution result together with its description.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult

fun interface ResultReporter {
    fun report(result: ExecutionResult, description: String)
}
