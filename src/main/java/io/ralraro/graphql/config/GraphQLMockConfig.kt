/*
 * Reads the optional host and port for a GraphQL stub from the Ralraro configuration entry for
 * one spec file. loadForSpec converts that entry's resolved map into this class, and a conversion
 * failure becomes a ContractException.
 */
package io.ralraro.graphql.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.SpecType
import java.io.File

/**
 * Unknown keys in the stub entry are ignored, so extra settings do not make the conversion fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class GraphQLMockConfig(
    @param:JsonProperty("host") @field:JsonProperty("host") val host: String? = null,
    @param:JsonProperty("port") @field:JsonProperty("port") val port: Int? = null
) {
    companion object {
        fun loadForSpec(config: RalraroConfig, specFile: String): GraphQLMockConfig {
            // If the spec has no stub entry, the map is empty and both host and port come back
            // null.
            val properties = config.stubConfigFor(File(specFile), SpecType.GRAPHQL)?.resolvedConfig() ?: emptyMap()
            return try {
                ObjectMapper().registerKotlinModule().convertValue(properties, GraphQLMockConfig::class.java)
            } catch (e: Throwable) {
                val message = "Failed to parse graphQL stub configuration for spec '$specFile' from the Ralraro configuration. ${e.message}"
                consoleLog(message)

                throw ContractException(message)
            }
        }
    }
}
