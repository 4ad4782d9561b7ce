/*
 * Describes one mock listener by source type, host and port. Equality over all three fields lets
 * the conflict detector deduplicate, and the display name labels its messages.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType

data class MockListenerEndpoint(
    val type: SourceDescriptionType,
    val host: String,
    val port: Int,
) {
    /**
     * The when has no else branch, so every enum value needs a label here.
     */
    fun toDisplayName(): String {
        return when (type) {
            SourceDescriptionType.OpenApi -> "OpenAPI"
            SourceDescriptionType.AsyncApi -> "AsyncAPI"
            SourceDescriptionType.Protobuf -> "gRPC"
            SourceDescriptionType.Graphql -> "GraphQL"
            SourceDescriptionType.Arazzo -> "Arazzo"
        }
    }
}
