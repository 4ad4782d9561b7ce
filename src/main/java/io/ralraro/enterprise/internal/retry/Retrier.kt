/*
 * Runs up to maxAttempts checks, sleeping between them for a delay computed by the strategy. It
 * ends with the first Stop value or, if every check asks to continue, with the operation's result.
 * An optional initial delay runs once before the first check.
 */
package io.ralraro.enterprise.internal.retry

import io.ralraro.core.log.logger

class Retrier<Output, DelayContext>(
    private val delayPolicy: DelayStrategy<DelayContext>,
    private val maxAttempts: Int = 3,
    private val sleeper: Sleeper = defaultSleeper,
) {
    fun retry(
        operation: (Int) -> Output,
        delayContext: DelayContext? = null,
        next: (Int) -> Step<Output, DelayContext>,
    ): Output {
        delayContext?.let { sleepInitialDelay(it) }

        for (attempt in 0 until maxAttempts) {
            // An attempt that throws is treated as a request to continue without context.
            val step = runCatching { next(attempt + 1) }.getOrElse { Step.Continue() }
            when (step) {
                is Step.Stop -> return step.valueRef
                is Step.Continue -> {
                    // With maxAttempts = 3, next is called with 1, 2 and 3, sleeping after the
                    // first two; a third Continue returns operation(3) without sleeping.
                    if (attempt == maxAttempts - 1) {
                        return operation(maxAttempts)
                    }
                    val delay = delayPolicy.computeDelay(DelayStrategyContext(step.valueRef, attempt))
                    logger.log("Sleeping for ${delay}ms (attempt ${attempt + 2}/$maxAttempts)")
                    sleeper.sleep(delay)
                }
            }
        }

        // Reached only when maxAttempts is zero or negative, because the loop then never runs.
        throw IllegalStateException("Unreachable")
    }

    private fun sleepInitialDelay(delayContext: DelayContext) {
        val initialDelay = delayPolicy.initialDelay(DelayStrategyContext(delayContext, 0))
        initialDelay.takeIf { it > 0 }?.let {
            logger.log("Sleeping for initial delay of ${it}ms")
            sleeper.sleep(it)
        }
    }
}
