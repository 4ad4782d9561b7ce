/*
 * Runs mock tasks and gives back one exit code from stopAndCollect; finish and startWithTimeout
 * are optional hooks that do nothing by default.
 */
package io.ralraro.enterprise.exec.internal.mock

import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.stub.RalraroMockRunner
import java.util.concurrent.Callable

interface MockExecutor : AutoCloseable {
    fun runMock(task: Callable<Int>, commandName: String, runner: RalraroMockRunner)
    fun finish(error: Throwable? = null) {}
    fun startWithTimeout(timeoutMillis: Long, waitForStubs: Boolean = true) {}
    fun stopAndCollect(awaitStop: Boolean = true): ExitCode
    override fun close()
}
