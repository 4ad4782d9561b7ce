/*
 * The kind of a dependency's specification, read from its top-level `openapi` or `asyncapi` key.
 * AsyncAPI is accepted only when every server it declares uses a Kafka protocol.
 */
package io.ralraro.enterprise.exec.internal.config

import io.ralraro.reporter.parsing.jacksonYamlMapper
import java.io.File

internal enum class SpecificationProtocol(val displayName: String, val supportsBaseUrl: Boolean) {
    OPENAPI("OpenAPI", true),
    KAFKA_ASYNCAPI("Kafka AsyncAPI", false);

    companion object {
        fun from(file: File): SpecificationProtocol {
            require(file.isFile && file.canRead()) { "${file.path} is not a readable specification file." }
            val root = runCatching { jacksonYamlMapper().readTree(file) }.getOrNull()
            return when {
                root?.has("openapi") == true -> OPENAPI
                root?.has("asyncapi") == true -> {
                    // AsyncAPI `servers` is a map; iterating it yields each server object.
                    val protocols = root.path("servers").map { it.path("protocol").asText() }
                    require(protocols.all { it.startsWith("kafka") }) {
                        "${file.path} uses ${protocols.distinct().joinToString()}; only Kafka AsyncAPI dependencies are supported."
                    }
                    KAFKA_ASYNCAPI
                }
                else -> throw IllegalArgumentException("${file.path} is not an OpenAPI or AsyncAPI specification.")
            }
        }
    }
}
