/*
 * Default Sleeper, which blocks the calling thread with Thread.sleep.
 */
package io.ralraro.arazzo.internal.execution

internal object Sleepers {
    val SYSTEM_SLEEPER = Sleeper { millis ->
        Thread.sleep(millis)
    }
}
