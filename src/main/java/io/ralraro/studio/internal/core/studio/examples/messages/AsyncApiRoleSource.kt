/*
 * Links a role to its exchange operation, the queue operation being edited and a surface.
 */
package io.ralraro.studio.internal.core.studio.examples.messages

import io.ralraro.async.internal.exchange.model.ExchangeSpec

internal data class AsyncApiRoleSource(
    val operation: ExchangeSpec,
    val role: Role,
    val editedBranchKey: QueueOperation,
    val surface: Surface,
)
