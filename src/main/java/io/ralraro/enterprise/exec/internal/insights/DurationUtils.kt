/*
 * Computes exponential retry delays and converts Durations to nanoseconds and milliseconds,
 * saturating instead of overflowing.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.roundToLong

fun backoffDelay(policy: InsightsRetryPolicy, attempt: Int): Duration {
    // Attempt 1 or lower uses the initial delay as is; for example, an initial delay of 2 s with
    // multiplier 3 at attempt 3 gives 18 s, or 18000 ms.
    val delaySeconds = policy.initialDelaySeconds * policy.multiplier.pow((attempt - 1).coerceAtLeast(0))
    if (!delaySeconds.isFinite() || delaySeconds >= Long.MAX_VALUE.toDouble() / 1_000.0) {
        return Duration.ofMillis(Long.MAX_VALUE)
    }
    return Duration.ofMillis((delaySeconds * 1_000.0).roundToLong().coerceAtLeast(0))
}

private fun Duration.toSaturatedNanos(): Long = when {
    isNegative || isZero -> 0
    // At about 9223372036 seconds, seconds * 1e9 would overflow Long, so such durations are capped
    // at Long.MAX_VALUE / 4.
    seconds >= 9_223_372_036L -> Long.MAX_VALUE / 4
    else -> (seconds * 1_000_000_000L + nano).coerceAtMost(Long.MAX_VALUE / 4)
}

private fun Duration.toClampedMillis(): Long {
    // Never returns zero: zero, negative and sub-millisecond durations all become 1 ms.
    return TimeUnit.NANOSECONDS.toMillis(toSaturatedNanos()).coerceAtLeast(1)
}

val Duration.nanos: Long
    get() = toSaturatedNanos()

val Duration.millis: Long
    get() = toClampedMillis()
