/*
 * Random-UUID request identifier with a creation time and a thread-safe consumed flag that can be
 * set but never cleared.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class RequestToken(
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Instant = Instant.now()
) {
    private val consumed = AtomicBoolean(false)
    fun markConsumed() { consumed.set(true) }
    fun isConsumed(): Boolean = consumed.get()
}
