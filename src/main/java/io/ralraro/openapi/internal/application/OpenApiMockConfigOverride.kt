/*
 * Writes a version 3 mock configuration YAML file into a given directory. The config is either
 * generated from the contract paths, example directories, port and host, or loaded from a supplied
 * config file and patched so its OpenAPI run options carry the chosen server type. When patching,
 * each dependency service is examined, local `$ref` links are followed, and the run fails unless
 * at least one service was updated. The companion creates the temporary directory that usually
 * receives the file.
 */
package io.ralraro.openapi.internal.application

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.reporter.parsing.jacksonYamlMapper
import java.io.File
import java.nio.file.Files

internal data class OpenApiMockConfigOverride(
    val type: ServerType,
    val contractPaths: List<String> = emptyList(),
    val port: Int? = null,
    val host: String? = null,
    val exampleDirectories: List<String> = emptyList()
) {
    fun writeMockConfig(
        dir: File,
        configFile: File? = null
    ): File {
        val mapper = jacksonYamlMapper()
        // If reading the supplied file yields null, a generated tree is used instead, the same as
        // when no file is given.
        val useConfig = configFile?.let { mapper.readTree(it) ?: return@let null }
        val configTree = useConfig ?: buildConfigTree(mapper)
        // A generated tree always has version 3, so this check only rejects supplied configs of
        // another version.
        require(configTree.path("version").asInt() == 3) { "--server-type overrides require a version 3 config." }
        // Only a generated tree is known to hold exactly one service at index 0, so its run
        // options are set there directly.
        if (configFile == null) {
            (configTree.at("/dependencies/services/0/service") as ObjectNode)
                .set<JsonNode>("runOptions", mapper.valueToTree(mapOf("openapi" to buildRunOptions())))
        } else {
            applyServerTypeOverride(configTree, mapper)
            // The copy is read from the temp folder, so relative source and example folders are
            // fixed to the supplied config's own folder first.
            resolveDirectories(configTree, configFile.canonicalFile.parentFile)
        }
        // The file name is fixed, so writing twice into the same directory overwrites the earlier
        // config.
        return dir.resolve("mock-config.yaml").also { it.writeText(mapper.writeValueAsString(configTree)) }
    }

    private fun buildConfigTree(
        mapper: com.fasterxml.jackson.databind.ObjectMapper
    ): JsonNode {
        // Each path is canonicalised and must be a regular file whose parsed root has an `openapi`
        // or `swagger` key; a parse failure counts as unreadable.
        val specs = contractPaths.map { path ->
            val file = File(path).canonicalFile
            val tree = runCatching { mapper.readTree(file) }.getOrNull()
            require(file.isFile && (tree?.has("openapi") == true || tree?.has("swagger") == true)) {
                "Stateful direct mocks require readable local OpenAPI specifications: $file"
            }
            file.path
        }
        val service = mutableMapOf<String, Any>(
            "definitions" to listOf(
                mapOf(
                    "definition" to mapOf(
                        "source" to mapOf("filesystem" to mapOf("directory" to File(".").canonicalPath)),
                        "specs" to specs,
                    )
                )
            )
        )
        // The `data` block is added only when example directories are given, and each one is
        // canonicalised.
        if (exampleDirectories.isNotEmpty()) {
            service["data"] = mapOf(
                "examples" to listOf(
                    mapOf("directories" to exampleDirectories.map { File(it).canonicalPath })
                )
            )
        }
        return mapper.valueToTree(
            mapOf(
                "version" to 3,
                "dependencies" to mapOf("services" to listOf(mapOf("service" to service))),
            )
        )
    }

    private fun buildRunOptions(): Map<String, Any> =
        mutableMapOf<String, Any>("type" to type.runOptionType.value).apply {
            port?.let { this["port"] = it }
            host?.let { this["host"] = it }
        }

    private fun applyServerTypeOverride(
        root: JsonNode,
        mapper: com.fasterxml.jackson.databind.ObjectMapper
    ) {
        var updated = false
        root.at("/dependencies/services").forEach { item ->
            val service = item.path("service") as? ObjectNode ?: return@forEach
            val resolvedService = resolveRef(root, service)
            // Run options come from the service first, then from the service it refers to. Any
            // reference is deep-copied so a shared target is left untouched, and the copy is
            // stored on the service.
            val runOptions =
                (service.get("runOptions") ?: resolvedService.get("runOptions"))
                    ?.let { resolveRef(root, it).deepCopy<JsonNode>() as? ObjectNode }
                    ?: mapper.createObjectNode()
            // Services with no `openapi` run options are skipped and do not count toward
            // `updated`.
            val openApi = runOptions.get("openapi") as? ObjectNode ?: return@forEach
            openApi.put("type", type.runOptionType.value)
            service.set<JsonNode>("runOptions", runOptions)
            updated = true
        }
        require(updated) { "--server-type requires at least one OpenAPI dependency in the config." }
    }

    private fun resolveDirectories(node: JsonNode, base: File) {
        node.fields().forEach { (name, value) ->
            if (name == "filesystem" && value is ObjectNode && value.path("directory").isTextual) {
                value.put("directory", base.resolve(value.path("directory").asText()).canonicalPath)
            } else if (name == "directories" && value is ArrayNode) {
                value.toList().forEachIndexed { index, item ->
                    if (item.isTextual) value.set(index, value.textNode(base.resolve(item.asText()).canonicalPath))
                }
            } else {
                resolveDirectories(value, base)
            }
        }
        if (node is ArrayNode) node.forEach { resolveDirectories(it, base) }
    }

    private fun resolveRef(
        root: JsonNode,
        node: JsonNode
    ): JsonNode {
        // Only local references starting with `#/` are followed, so `#/components/a` becomes the
        // pointer `/components/a`; any other node is returned as is.
        val reference = node.path("\$ref").asText()
        return if (reference.startsWith("#/")) root.at(reference.removePrefix("#")) else node
    }

    companion object {
        /**
         * With a parent directory, a dot-prefixed temp directory is created inside it; otherwise
         * one is created in the system temp location.
         */
        fun createTempMockDirectory(
            dir: File? = null
        ): File =
            (dir?.let { Files.createTempDirectory(it.toPath(), ".ralraro-mock-") }
                ?: Files.createTempDirectory("ralraro-mock-"))
                .toFile()
    }

}
