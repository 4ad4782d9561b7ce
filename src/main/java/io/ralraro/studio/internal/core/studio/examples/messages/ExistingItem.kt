/*
 * Pairs a role candidate with the contributor already present for it.
 */
package io.ralraro.studio.internal.core.studio.examples.messages

internal data class ExistingItem(
    val candidate: RoleCandidate,
    val contributor: Contributor,
)
