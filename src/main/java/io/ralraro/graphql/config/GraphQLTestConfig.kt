/*
 * Reads the optional host and port that GraphQL contract tests use for one spec file, from the
 * spec's test entry in the Ralraro configuration. loadForSpec converts that entry's resolved map
 * into this class.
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
 * Unrecognised keys in the test entry are ignored, and only host and port are bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class GraphQLTestConfig(
    @param:JsonProperty("host") @field:JsonProperty("host") val host: String? = null,
    @param:JsonProperty("port") @field:JsonProperty("port") val port: Int? = null
) {
    companion object {
        fun loadForSpec(config: RalraroConfig, specFile: String): GraphQLTestConfig {
            // When the spec has no test entry, the empty map gives a config whose host and port
            // are both null.
            val properties = config.testConfigFor(File(specFile), SpecType.GRAPHQL)?.resolvedConfig() ?: emptyMap()
            return try {
                ObjectMapper().registerKotlinModule().convertValue(properties, GraphQLTestConfig::class.java)
            } catch (e: Throwable) {
                val message = "Failed to parse graphQL test configuration for spec '$specFile' from the Ralraro configuration. ${e.message}"
                consoleLog(message)

                throw ContractException(message)
            }
        }
    }
}
