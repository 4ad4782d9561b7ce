/*
 * Waits a given number of milliseconds between retry attempts, so the waiting can be replaced by a
 * non-blocking implementation.
 */
package io.ralraro.enterprise.internal.retry

fun interface Sleeper {
    fun sleep(millis: Long)
}
