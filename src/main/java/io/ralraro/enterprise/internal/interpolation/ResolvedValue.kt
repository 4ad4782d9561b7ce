/*
 * Carries a resolved value with its result and trace index; addTraceEntry returns a copy whose
 * index is the one withNode builds from the new node trace.
 */
package io.ralraro.enterprise.internal.interpolation

import io.ralraro.core.Result
import io.ralraro.enterprise.internal.source.TemplateNodeTrace
import io.ralraro.enterprise.internal.source.TemplateTraceIndex

internal data class ResolvedValue<N>(
    val value: N,
    val result: Result = Result.Success(),
    val traceIndex: TemplateTraceIndex<N> = TemplateTraceIndex(),
) {
    fun addTraceEntry(part: TemplateNodeTrace<N>): ResolvedValue<N> {
        return copy(traceIndex = traceIndex.withNode(part))
    }
}
