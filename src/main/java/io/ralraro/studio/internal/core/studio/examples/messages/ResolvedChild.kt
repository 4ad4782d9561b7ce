/*
 * Places a candidate's message part under a final owner node, with an effective node that may be
 * null and an effective example key.
 */
package io.ralraro.studio.internal.core.studio.examples.messages

import io.ralraro.studio.internal.core.studio.document.edit.NodeLocation

internal data class ResolvedChild(
    val candidate: RoleCandidate,
    val key: MessagePart,
    val finalOwner: NodeLocation,
    val effectiveNode: NodeLocation?,
    val effectiveTarget: ExampleKey,
)
