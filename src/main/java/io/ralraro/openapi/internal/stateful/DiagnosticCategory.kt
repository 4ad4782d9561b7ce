/*
 * Kinds of problem that a stateful mock diagnostic can report.
 */
package io.ralraro.openapi.internal.stateful

enum class DiagnosticCategory {
    CONFIGURATION,
    SEED,
    IDENTIFIER,
    ID_GENERATION,
    MAPPING,
    STATE_OPERATION,
}
