/*
 * Prints how often each failure reason occurred in an async test run, most frequent first, with the
 * specifications the run covered.
 */
package io.ralraro.async.internal.execution

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag
import java.io.File

class TestExecutor(private val frequencies: Map<String, Int>, private val contracts: List<File>, private val mode: ExecutionMode) {
    fun execute() {
        consoleLogWithTag("Specifications tested: ${contracts.joinToString { it.path }.ifEmpty { "none" }}", mode)
        if (frequencies.isEmpty()) return
        consoleLogWithTag("Failure reasons:", mode)
        frequencies.entries.sortedByDescending { it.value }.forEach { (reason, count) -> consoleLog("  ${count}x $reason") }
    }
}
