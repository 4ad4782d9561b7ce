/*
 * Gathers stateful mock diagnostics and merges repeats into one entry per key with a running
 * count. record and snapshot share one lock, so threads may call them in any order, and snapshot
 * returns a separate list in first-recorded order.
 */
package io.ralraro.openapi.internal.stateful

import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class DiagnosticCollector {
    private val entries: LinkedHashMap<DiagnosticKey, StatefulMockDiagnostic> = linkedMapOf()
    private val lock: ReentrantLock = ReentrantLock()

    fun record(diagnostic: StatefulMockDiagnostic) {
        lock.withLock {
            // The key leaves out message, count and timestamp, so reports that differ only in
            // message merge.
            val key = DiagnosticKey(
                phase = diagnostic.phase,
                category = diagnostic.category,
                diagnosticCode = diagnostic.diagnosticCode,
                location = diagnostic.location,
                specificationIdentity = diagnostic.specificationIdentity,
                resourceName = diagnostic.resourceName,
                operationId = diagnostic.operationId,
            )
            val existing = entries[key]
            val updated = if (existing == null) {
                // The incoming count is ignored, and a first report always starts at 1.
                diagnostic.copy(count = 1, lastSeen = Instant.now())
            } else {
                // A repeat keeps the stored fields but takes the newest message, so three
                // identical reports leave count 3.
                existing.copy(
                    message = diagnostic.message,
                    count = existing.count + 1,
                    lastSeen = Instant.now(),
                )
            }
            // Reassigning an existing key keeps its original position in the LinkedHashMap.
            entries[key] = updated
        }
    }

    fun snapshot(): List<StatefulMockDiagnostic> {
        lock.withLock {
            return entries.values.toList()
        }
    }

    private data class DiagnosticKey(
        val phase: DiagnosticPhase,
        val category: DiagnosticCategory,
        val diagnosticCode: String,
        val location: String?,
        val specificationIdentity: String?,
        val resourceName: String?,
        val operationId: String?,
    )
}
