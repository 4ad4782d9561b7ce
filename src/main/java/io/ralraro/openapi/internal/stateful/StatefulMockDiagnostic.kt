/*
 * Describes one recorded stateful-mock diagnostic with its phase, category, code, message and
 * optional context.
 */
package io.ralraro.openapi.internal.stateful

import java.time.Instant

/**
 * count starts at one and lastSeen at construction time unless the caller supplies them.
 */
data class StatefulMockDiagnostic(
    val phase: DiagnosticPhase,
    val category: DiagnosticCategory,
    val diagnosticCode: String,
    val message: String,
    val location: String? = null,
    val specificationIdentity: String? = null,
    val resourceName: String? = null,
    val operationId: String? = null,
    val count: Long = 1,
    val lastSeen: Instant = Instant.now(),
)
