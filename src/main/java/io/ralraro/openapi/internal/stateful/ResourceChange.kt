/*
 * Result of a resource change: added, a missing reference carrying that reference, or an invalid
 * identifier carrying its value.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.value.Value

sealed interface ResourceChange {
    data object Added : ResourceChange

    data class MissingReference(
        val reference: ResourceReference,
    ) : ResourceChange

    data class InvalidIdentifier(
        val value: Value,
    ) : ResourceChange
}
