/*
 * Result of reconciling an existing item: JSON mutations for the item itself plus the child parts
 * resolved beneath it.
 */
package io.ralraro.studio.internal.core.studio.examples.messages

import io.ralraro.studio.internal.core.studio.document.edit.JsonMutation

internal data class ExistingItemReconciliation(
    val itemChanges: List<JsonMutation>,
    val childCandidates: List<ResolvedChild>,
) {
    companion object Factory {
        /**
         * One shared instance with no changes and no children.
         */
        val EMPTY = ExistingItemReconciliation(emptyList(), emptyList())
    }
}
