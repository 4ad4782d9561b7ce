/*
 * JSON-schema properties for the optional dependency server types, listing the accepted values.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import io.ralraro.async.internal.client.config.BrokerType
import io.ralraro.openapi.internal.application.ServerType

/**
 * The enum lists are read from the enum entries on each call, so the schema always offers exactly
 * the values those types define.
 */
internal object ServerTypeProperties {
    fun openApiServerType(): Map<String, Any> = mapOf(
        "type" to "string",
        "description" to "Optional OpenAPI dependency mock type (default: stateless).",
        "enum" to ServerType.entries.map { it.value },
    )

    /**
     * The default stated here, in-memory, matches the broker type DependencyServerOverrides uses
     * when no server type is given.
     */
    fun asyncApiServerType(): Map<String, Any> = mapOf(
        "type" to "string",
        "description" to "Optional Kafka AsyncAPI broker type (default: in-memory).",
        "enum" to BrokerType.entries.map { it.value },
    )
}
