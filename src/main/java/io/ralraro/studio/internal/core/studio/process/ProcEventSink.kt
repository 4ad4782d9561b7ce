/*
 * Receives the start and stop events of the processes a studio session runs, such as the proxy.
 */
package io.ralraro.studio.internal.core.studio.process

import io.ralraro.studio.internal.core.studio.dto.ProcEvent

enum class ProcessKind { PROXY }

fun interface ProcEventSink {
    fun emit(event: ProcEvent)

    fun emitStopped(event: ProcEvent) = emit(event)
}
