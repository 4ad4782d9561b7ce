/*
 * What a studio row stands for: an AsyncAPI operation on a channel, or a step of an Arazzo
 * workflow. Equal representations are the same row.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.async.mock.AsyncMockEvent

sealed interface DataRepresentation {
    data class AsyncApiDataRepresentation(val channel: String, val action: String, val operation: String) : DataRepresentation {
        companion object {
            fun from(event: AsyncMockEvent) = AsyncApiDataRepresentation(
                event.channelDto.channelAddress, event.channelDto.action.value, event.channelDto.operation()
            )
        }
    }

    data class ArazzoApiDataRepresentation(val workflow: String, val step: String) : DataRepresentation
}
