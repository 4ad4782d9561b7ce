/*
 * Stages during which a stateful mock diagnostic can be recorded.
 */
package io.ralraro.openapi.internal.stateful

enum class DiagnosticPhase {
    SETUP,
    SEED,
    RUNTIME,
}
