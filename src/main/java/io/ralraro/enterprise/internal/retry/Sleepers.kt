/*
 * Default sleeper for Retrier; it blocks the calling thread with Thread.sleep.
 */
package io.ralraro.enterprise.internal.retry

val defaultSleeper: Sleeper = Sleeper { millis ->
    Thread.sleep(millis)
}
