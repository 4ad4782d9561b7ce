/*
 * Creates a fresh executor from the factory for each TestRunner and tracks the runners so that one
 * close call closes them all.
 */
package io.ralraro.arazzo.internal.execution

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService

internal class ExecutorScope(private val executorFactory: () -> ExecutorService) : AutoCloseable {
    private val runners = ConcurrentLinkedQueue<TestRunner>()

    fun launch(create: (ExecutorService) -> TestRunner): TestRunner {
        val executor = executorFactory()
        val runner = try {
            create(executor)
        } catch (primary: Throwable) {
            // The runner never took ownership of the executor, so shut it down here
            runCatching { executor.shutdownNow() }
                .onFailure { secondary ->
                    if (secondary !== primary) primary.addSuppressed(secondary)
                }
            throw primary
        }
        // Only runners that were built successfully are tracked; a failed create has already shut
        // its executor down above.
        runners.add(runner)
        return runner
    }

    override fun close() {
        // Every runner is closed even if earlier ones fail. The first failure is thrown with the
        // rest attached as suppressed, skipping itself because addSuppressed rejects
        // self-suppression.
        val failures = runners.mapNotNull { runner -> runCatching { runner.close() }.exceptionOrNull() }
        val first = failures.firstOrNull() ?: return
        failures.drop(1).filterNot { it === first }.forEach(first::addSuppressed)
        throw first
    }
}
