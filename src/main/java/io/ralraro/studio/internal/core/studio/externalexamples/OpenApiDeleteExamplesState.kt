/*
 * Holds the outcome of deleting OpenAPI examples: the ids that were deleted, the failures with
 * their messages, and the inline references and external handles involved. Merge combines partial
 * states into one.
 */
package io.ralraro.studio.internal.core.studio.externalexamples

import io.ralraro.studio.internal.core.studio.example.externalexamples.row.handle.ExternalHandle
import io.ralraro.studio.internal.core.studio.example.externalexamples.row.reference.InlineReference

internal data class OpenApiDeleteExamplesState(
    val deletedExampleIds: Set<String> = emptySet(),
    val failedExamples: Map<String, String> = emptyMap(),
    val inlineReferences: List<InlineReference> = emptyList(),
    val externalHandles: Map<String, ExternalHandle> = emptyMap(),
) {
    /**
     * The sets join without duplicates and the lists are concatenated, but when both maps hold the
     * same key, the value from other wins.
     */
    fun merge(other: OpenApiDeleteExamplesState): OpenApiDeleteExamplesState {
        return OpenApiDeleteExamplesState(
            deletedExampleIds = deletedExampleIds + other.deletedExampleIds,
            failedExamples = failedExamples + other.failedExamples,
            inlineReferences = inlineReferences + other.inlineReferences,
            externalHandles = externalHandles + other.externalHandles,
        )
    }
}
