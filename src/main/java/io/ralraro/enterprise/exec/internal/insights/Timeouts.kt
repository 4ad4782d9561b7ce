/*
 * Reads two timing settings from JVM system properties. Each falls back to a default when unset
 * and throws IllegalArgumentException when set to an unusable value.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.time.Duration

const val REQUEST_TIMEOUT_PROPERTY = "ralraro.lint.request.timeout.millis"
const val DEFAULT_REQUEST_TIMEOUT_MILLIS = 45_000L

/**
 * Zero is accepted and means no drain time. Values such as "abc" or "-1" throw instead of falling
 * back to the 15-second default.
 */
fun shutdownDrainDuration(): Duration {
    val value = System.getProperty("ralraro.lint.shutdown.drain.seconds")
        ?: return Duration.ofSeconds(15)
    val seconds = value.toLongOrNull()?.takeIf { it >= 0 }
        ?: throw IllegalArgumentException("ralraro.lint.shutdown.drain.seconds must be a non-negative number of seconds.")
    return Duration.ofSeconds(seconds)
}

/**
 * Unlike the drain setting, zero is rejected here: the value must be at least one millisecond, and
 * the default is 45 seconds.
 */
fun requestTimeoutMillis(): Long {
    val value = System.getProperty(REQUEST_TIMEOUT_PROPERTY) ?: return DEFAULT_REQUEST_TIMEOUT_MILLIS
    return value.toLongOrNull()?.takeIf { it > 0 }
        ?: throw IllegalArgumentException("$REQUEST_TIMEOUT_PROPERTY must be a positive number of milliseconds.")
}
