/*
 * Runs each mock task on an executor service and folds the tasks' exit codes into one: a task that
 * throws or returns non-zero fails the run. The running mocks are closed on shutdown, on a failed
 * start and on close, which lets their tasks return.
 */
package io.ralraro.enterprise.exec.internal.mock

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.logger
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.registerCloseable
import io.ralraro.stub.RalraroMockRunner
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ExecutorMockExecutor(
    private val executor: ExecutorService,
    shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
) : MockExecutor {
    private val runs = CopyOnWriteArrayList<Pair<RalraroMockRunner, Future<Int>>>()
    private val submitted = CountDownLatch(1)
    private val registration = shutdownRegistrar.registerCloseable("enterprise.mock-executor", CoreShutdownIntent.GENERAL, this)

    override fun runMock(task: Callable<Int>, commandName: String, runner: RalraroMockRunner) {
        runs += runner to executor.submit(Callable {
            try {
                task.call()
            } catch (t: Throwable) {
                logger.log(t, "The $commandName mock stopped with an error")
                ExitCode.FAILURE.code
            }
        })
    }

    override fun finish(error: Throwable?) {
        if (error != null) closeRunners()
        submitted.countDown()
    }

    // Waits first for finish, which says every mock of the command has been handed over, so that a caller on another
    // thread (MockServerRunner) does not find the list still empty.
    override fun startWithTimeout(timeoutMillis: Long, waitForStubs: Boolean) {
        if (waitForStubs) runBlocking {
            withTimeout(timeoutMillis) {
                while (submitted.count > 0) delay(20)
                runs.forEach { it.first.checkReadiness() }
            }
        }
    }

    override fun stopAndCollect(awaitStop: Boolean): ExitCode =
        runs.map { (_, result) -> if (awaitStop || result.isDone) ExitCode.fromCode(result.get()) else ExitCode.SUCCESS }
            .fold(ExitCode.SUCCESS, ExitCode::combine)

    override fun close() {
        closeRunners()
        executor.shutdownNow()
        registration.close()
    }

    private fun closeRunners() = runs.forEach { (runner, _) -> runCatching { runner.close() } }
}
