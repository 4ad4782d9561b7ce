/*
 * The async settings of a specification in the config's run options ("asyncapi": servers, each
 * with host, protocol and broker type, and the legacy "inMemoryBroker" section), and how the mock
 * command turns them, with its --host, --port and --log-dir options, into the in-memory brokers it
 * starts. A server configured for a protocol replaces the servers the document declares for it:
 * the mock reads the dependency's run options, a test those of the system under test.
 */
package io.ralraro.async.internal.client.config

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.client.hostAndPort
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.SpecType
import java.io.File

data class AsyncServerConfig(val host: String, val protocol: String, val type: BrokerType)

data class InMemoryBrokerSection(val host: String?, val port: Int?, val logDir: String?)

data class AsyncMockConfig(val protocol: String, val servers: List<AsyncServerConfig>, val inMemoryBroker: InMemoryBrokerSection?) {
    companion object {
        fun from(config: RalraroConfig, spec: AsyncSpecification, mode: ExecutionMode = ExecutionMode.MOCK): AsyncMockConfig {
            val options = (if (mode == ExecutionMode.TEST) config.testConfigFor(spec.file(), SpecType.ASYNCAPI) else config.stubConfigFor(spec.file(), SpecType.ASYNCAPI))
                ?.resolvedConfig().orEmpty()
            val servers = (options["servers"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { server ->
                AsyncServerConfig(
                    server["host"]?.toString() ?: throw ContractException("An asyncapi server of ${spec.file().path} in the config has no host"),
                    server["protocol"]?.toString() ?: "kafka",
                    server["type"]?.toString()?.let(BrokerType::fromValue) ?: BrokerType.EXTERNAL,
                )
            }
            val section = (options["inMemoryBroker"] as? Map<*, *>)?.let {
                InMemoryBrokerSection(it["host"]?.toString(), it["port"]?.toString()?.toIntOrNull(), it["logDir"]?.toString())
            }
            val protocol = spec.serversFor("").firstOrNull()?.protocol?.takeIf { it.isNotBlank() } ?: "kafka"
            return AsyncMockConfig(protocol, servers, section)
        }
    }
}

data class InMemoryBrokerConfig(val protocol: String, val host: String, val port: Int, val logDir: String?)

object InMemoryBrokerConfigResolver {
    /**
     * Servers of type in-memory each get a broker at their host, logging to a subfolder named after
     * the endpoint. Only when there are none do the legacy section and --host/--port give one broker
     * (--port alone is enough), the options taking precedence over the section.
     */
    fun resolve(
        brokerConfigs: List<AsyncMockConfig>,
        hostOption: String?,
        portOption: Int?,
        logDirOption: String?,
        temporaryLogDir: String?,
    ): List<InMemoryBrokerConfig> {
        val typed = brokerConfigs.flatMap { config ->
            config.servers.filter { it.type == BrokerType.IN_MEMORY }.map { server ->
                val (host, port) = hostAndPort(server.host)
                InMemoryBrokerConfig(server.protocol, host, port, (logDirOption ?: temporaryLogDir)?.let { File(it, "$host-$port").path })
            }
        }
        if (typed.isNotEmpty()) return typed.distinctBy { it.host to it.port }
        return brokerConfigs.filter { it.inMemoryBroker != null || portOption != null }.map { config ->
            val section = config.inMemoryBroker
            InMemoryBrokerConfig(
                config.protocol,
                hostOption ?: section?.host ?: "localhost",
                portOption ?: section?.port ?: 9092,
                logDirOption ?: section?.logDir ?: temporaryLogDir,
            )
        }.distinctBy { it.host to it.port }
    }
}

data class AsyncClientServerConfig(val host: String, val protocol: String) {
    companion object {
        fun from(config: RalraroConfig, spec: AsyncSpecification, protocol: String, mode: ExecutionMode): AsyncClientServerConfig =
            AsyncMockConfig.from(config, spec, mode).servers.firstOrNull { it.protocol.equals(protocol, ignoreCase = true) }
                ?.let { AsyncClientServerConfig(it.host, it.protocol) }
                ?: throw ContractException("No $protocol server is configured for ${spec.file().path}")

        fun fromSpecOrConfig(config: RalraroConfig, spec: AsyncSpecification, mode: ExecutionMode): AsyncClientServerConfig {
            val configured = AsyncMockConfig.from(config, spec, mode).servers.firstOrNull()
            if (configured != null) return AsyncClientServerConfig(configured.host, configured.protocol)
            val declared = spec.serversFor("").firstOrNull() ?: throw ContractException("${spec.file().path} declares no server and the config names none")
            return AsyncClientServerConfig(declared.host, declared.protocol)
        }
    }
}
