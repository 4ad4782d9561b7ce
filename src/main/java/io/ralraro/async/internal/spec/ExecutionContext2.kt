/*
 * One loaded specification in a run: its resolver and the exchanges the run works with, the
 * exchanges built from externalised examples first, then one per operation and message (or the
 * exchanges and resolver it is given).
 * ChannelResolver groups channels by the server (protocol and host) they are reached on, a
 * configured server of the same protocol taking the place of the one the document declares.
 */
package io.ralraro.async.internal.spec

import io.ralraro.async.ExecutionMode
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.client.ServerEntry
import io.ralraro.async.internal.client.ServerTopics
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.license.core.RalraroProtocol
import java.io.File

class ExecutionContext2(
    val specification: AsyncSpecification,
    val mode: ExecutionMode,
    private val specFile: File = specification.file(),
    private val givenResolver: Resolver? = null,
    private val contracts: List<ExchangeBuilder>? = null,
) {
    /** A context over given exchanges, checked with the given resolver. */
    constructor(specFile: File, resolver: Resolver, specification: AsyncSpecification, contracts: List<ExchangeBuilder>) :
        this(specification, specification.mode, specFile, resolver, contracts)

    val resolver: Resolver get() = givenResolver ?: specification.resolver

    private val exchanges: List<ExchangeBuilder> by lazy {
        contracts ?: (specification.exampleExchanges + specification.operationExchanges(mode))
    }

    fun specification(): AsyncSpecification = specification

    fun effectiveSpecification(): AsyncSpecification = specification

    fun exchanges(): List<ExchangeBuilder> = exchanges

    fun resolver(): Resolver = resolver

    fun specFile(): File = specFile
}

object ChannelResolver {
    fun resolve(spec: AsyncSpecification, channels: Set<String>, config: RalraroConfig, mode: ExecutionMode): Set<ServerTopics> {
        val context = spec.executionContext()
        return channels.groupBy { channel ->
            val server = spec.serversFor(channel).firstOrNull()
            val host = server?.let { runCatching { AsyncClientServerConfig.from(config, spec, it.protocol, mode).host }.getOrDefault(it.host) }
            if (server == null || host == null) {
                val configured = runCatching { AsyncClientServerConfig.fromSpecOrConfig(config, spec, mode) }.getOrNull()
                    ?: throw ContractException("No server is declared or configured for channel '$channel' of ${spec.file().path}")
                configured.protocol to configured.host
            } else {
                server.protocol to host
            }
        }.map { (server, topics) -> ServerTopics(ServerEntry(server.first, server.second, context), topics.toSet()) }.toSet()
    }

    fun licenses(topics: Set<ServerTopics>): List<RalraroProtocol> =
        topics.map { AsyncProtocol.from(it.server.protocol()).licensed }.distinct()
}
