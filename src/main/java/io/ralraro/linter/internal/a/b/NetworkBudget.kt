/*
 * A time allowance shared by the network calls of one request: each call runs until the deadline
 * left by the calls before it, and records the time it took.
 */
package io.ralraro.linter.internal.a.b

import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

class NetworkBudget(total: Duration = Duration.ofSeconds(30)) {
    private val remainingNanos = AtomicLong(total.toNanos())

    fun deadlineFrom(startNanos: Long): Long = startNanos + remainingNanos.get().coerceAtLeast(0)

    fun record(startNanos: Long) {
        remainingNanos.addAndGet(-(System.nanoTime() - startNanos))
    }
}
