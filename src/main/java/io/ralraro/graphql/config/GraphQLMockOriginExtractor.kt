/*
 * Turns a GraphQL SDL mock run option into a ServerOrigin, for both the global and the per-spec
 * override configuration. Both paths share originFromConfig, which converts the raw config map
 * into GraphQLMockConfig. It returns null unless a positive port is present.
 */
package io.ralraro.graphql.config

import io.ralraro.core.config.v3.ServerOrigin
import io.ralraro.core.config.v3.components.runOptions.GraphQLSdlMockConfig
import io.ralraro.core.config.v3.components.runOptions.IRunOptionSpecification
import io.ralraro.core.config.v3.components.runOptions.RunOptionType
import io.ralraro.core.config.v3.spi.TypedProtocolConfigServerExtractor

class GraphQLMockOriginExtractor :
    TypedProtocolConfigServerExtractor<GraphQLSdlMockConfig>(
        GraphQLSdlMockConfig::class,
        RunOptionType.MOCK
    ) {

    override fun extractGlobalNetworkOrigin(configuration: GraphQLSdlMockConfig): ServerOrigin? =
        originFromConfig(configuration.config, "0.0.0.0")

    override fun extractOverrideNetworkOrigin(configuration: IRunOptionSpecification): ServerOrigin? =
        originFromConfig(configuration.config, "0.0.0.0")

    private fun originFromConfig(config: Map<String, Any?>, defaultHost: String): ServerOrigin? {
        // A map that fails to convert, or converts to null, means there is no origin, and no
        // exception is raised.
        val mock: GraphQLMockConfig = try {
            objectMapper.convertValue(config, GraphQLMockConfig::class.java)
        } catch (e: Throwable) {
            return null
        } ?: return null

        // A missing or non-positive port means no origin is configured
        val port = mock.port ?: return null
        if (port <= 0) return null
        val host = mock.host ?: defaultHost
        return ServerOrigin.from(host = host, port = port)
    }
}
