/*
 * Outcome of a spec update: the updated resources, not found, or an invalid state.
 */
package io.ralraro.openapi.internal.stateful

sealed interface SpecUpdateResult {
    data class Updated(val resources: List<StoredResource>) : SpecUpdateResult {
        val lastResource: StoredResource
            get() = resources.last()
    }

    data object NotFound : SpecUpdateResult

    data object InvalidState : SpecUpdateResult
}
