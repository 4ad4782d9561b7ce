/*
 * One role of a named example, with its desired presence and contributor, if any.
 */
package io.ralraro.studio.internal.core.studio.examples.messages

internal data class RoleCandidate(
    val exampleName: String,
    val roleSource: AsyncApiRoleSource,
    val contributor: Contributor?,
    val desired: PartPresence,
)
