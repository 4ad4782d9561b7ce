/*
 * Models the kinds of log output as a closed set, so a `when` over it must cover every variant.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult

sealed interface LogEvent {
    data object None : LogEvent
    data class Console(val message: String) : LogEvent
    data class Debug(val message: String) : LogEvent
    data class Report(val result: ExecutionResult, val description: String) : LogEvent
}
