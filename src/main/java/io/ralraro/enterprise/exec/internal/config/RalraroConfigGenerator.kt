/*
 * Builds the version 3 config nodes for a dependency, with paths relative to the config's folder: a
 * local filesystem source, a service whose one definition lists the dependency's spec, and the run
 * options that mock it (OpenAPI: mock type, host, port and the spec's base URL; Kafka AsyncAPI: one
 * broker server).
 */
package io.ralraro.enterprise.exec.internal.config

import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

internal class RalraroConfigGenerator(private val configDirectory: File) {
    private val nodes = JsonNodeFactory.instance

    fun localSourceNode(): ObjectNode = nodes.objectNode().apply { putObject("filesystem").put("directory", ".") }

    fun dependencyServiceNode(dependency: DependencyInput): ObjectNode = nodes.objectNode().apply {
        val definition = putArray("definitions").addObject().putObject("definition")
        definition.putObject("source").put("\$ref", "#/components/sources/$LOCAL_SOURCE")
        definition.putArray("specs").addObject().putObject("spec")
            .put("id", dependency.name)
            .put("path", relativePath(dependency.specification))
    }

    fun dependencyRunOptionsNode(dependency: DependencyInput, host: String, port: Int): ObjectNode = nodes.objectNode().apply {
        when (val overrides = dependency.serverOverrides) {
            is ValidatedDependencyServerOverrides.OpenApi -> putObject("openapi").apply {
                put("type", overrides.mockType.runOptionType.value)
                put("host", host)
                put("port", port)
                dependency.baseUrl?.let { putArray("specs").addObject().putObject("spec").put("id", dependency.name).put("baseUrl", it) }
            }
            is ValidatedDependencyServerOverrides.AsyncApi -> putObject("asyncapi").apply {
                put("type", "mock")
                putArray("servers").addObject()
                    .put("host", overrides.server ?: "$host:$port")
                    .put("protocol", overrides.protocol ?: "kafka")
                    .put("type", overrides.brokerType.value)
            }
        }
    }

    private fun relativePath(file: File): String =
        file.canonicalFile.relativeToOrSelf(configDirectory.canonicalFile).invariantSeparatorsPath

    private companion object {
        const val LOCAL_SOURCE = "localSource"
    }
}
