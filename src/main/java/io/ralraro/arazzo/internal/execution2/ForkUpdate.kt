/*
 * Pairs the engine state after a change with the log event it emits.
 */
package io.ralraro.arazzo.internal.execution2

data class ForkUpdate(
    val state: EngineState,
    val effect: LogEvent
)
