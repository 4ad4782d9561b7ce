/*
 * Models the kinds of log output as a closed set, so a `when` over it must cover every variant.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult

sealed interface LogEvent {
    data object SilentLog : LogEvent
    data class ConsoleLog(val message: String) : LogEvent
    data class DebugLog(val message: String) : LogEvent
    data class ReportLog(val result: ExecutionResult, val description: String) : LogEvent
}
