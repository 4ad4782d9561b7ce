/*
 * Tells Retrier after each attempt whether to stop with a final output or to continue, optionally
 * passing context for the next delay.
 */
package io.ralraro.enterprise.internal.retry

sealed interface Step<Output, DelayContext> {
    data class Continue<Output, DelayContext>(private val value: DelayContext? = null) : Step<Output, DelayContext> {
        val valueRef: DelayContext? get() = value
    }

    data class Stop<Output, DelayContext>(private val value: Output) : Step<Output, DelayContext> {
        val valueRef: Output get() = value
    }
}
