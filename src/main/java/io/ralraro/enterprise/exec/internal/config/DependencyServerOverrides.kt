/*
 * Server settings given for a dependency before they are checked against its protocol. OpenAPI takes
 * only a server type (stateful or stateless); Kafka AsyncAPI takes a server, the kafka protocol and a
 * broker type (in-memory or external, in-memory when none is given).
 */
package io.ralraro.enterprise.exec.internal.config

import io.ralraro.async.internal.client.config.BrokerType
import io.ralraro.openapi.internal.application.ServerType

internal data class DependencyServerOverrides(
    val server: String? = null,
    val protocol: String? = null,
    val serverType: String? = null,
) {
    fun validatedFor(specification: SpecificationProtocol): ValidatedDependencyServerOverrides = when (specification) {
        SpecificationProtocol.OPENAPI -> {
            require(server == null && protocol == null) {
                "Server and protocol overrides apply only to Kafka AsyncAPI dependencies."
            }
            ValidatedDependencyServerOverrides.OpenApi(ServerType.fromValue(serverType))
        }
        SpecificationProtocol.KAFKA_ASYNCAPI -> {
            require(protocol == null || protocol == "kafka") { "Kafka AsyncAPI dependency protocol must be kafka." }
            ValidatedDependencyServerOverrides.AsyncApi(
                server,
                protocol,
                serverType?.let(BrokerType::fromValue) ?: BrokerType.IN_MEMORY,
                serverType != null,
            )
        }
    }
}
