/*
 * Asks for one named example's roles to be brought to the desired part presence.
 */
package io.ralraro.studio.internal.core.studio.examples.messages

internal data class AsyncApiReconciliationRequest(
    val context: Context,
    val exampleName: String,
    val desired: Map<Role, PartPresence>
)
