/*
 * An AsyncAPI 2 document. Each channel may carry a publish operation (others publish, so the
 * described application receives) and a subscribe operation (the application sends); version 2 has
 * no replies. A channel's servers are named directly; without any, all servers apply.
 */
package io.ralraro.async.internal.channel

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.operation.AsyncOperation
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.async.internal.spec.Server
import io.ralraro.core.RalraroConfig

class Asyncapi2Specification(info: SpecExecutionInfo, root: JsonNode, mode: ExecutionMode, config: RalraroConfig) :
    AsyncSpecification(info, root, mode, config) {
    override fun operations(): List<AsyncOperation> = root.path("channels").properties().flatMap { (address, node) ->
        val channel = follow(node)
        listOf("publish" to "receive", "subscribe" to "send").mapNotNull { (key, action) ->
            channel.get(key)?.let { follow(it) }?.let { operation ->
                val name = operation.path("operationId").textValue() ?: "$key $address"
                val message = follow(operation.path("message"))
                val messages = message.get("oneOf")?.map { message(it, name) } ?: listOf(message(operation.path("message"), name))
                AsyncOperation.of(name, action, address, messages, null, file())
            }
        }
    }

    override fun serversFor(channel: String): List<Server> {
        val servers = root.path("servers").properties().map { (name, server) -> serverOf(name, server) }
        val named = follow(root.path("channels").path(channel)).path("servers").map { it.asText() }
        return if (named.isEmpty()) servers else servers.filter { it.name in named }
    }
}
