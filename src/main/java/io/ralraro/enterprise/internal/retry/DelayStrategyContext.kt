/*
 * Carries the value a delay may depend on and the attempt number.
 */
package io.ralraro.enterprise.internal.retry

data class DelayStrategyContext<T>(
    val value: T? = null,
    val attempt: Int,
)
