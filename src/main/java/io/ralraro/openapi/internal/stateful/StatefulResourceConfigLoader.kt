/*
 * Turns a raw resources declaration into a list of ResourceDetails. The input is first validated
 * against the StatefulResourceDeclarations schema, then converted with yamlMapper into
 * ResourceEntry values. Those entries are checked for duplicate resources and operations before
 * being mapped. The spec path, when given, only enriches error messages, and every rejection
 * surfaces as a ContractException whose breadcrumb points at the offending entry.
 */
package io.ralraro.openapi.internal.stateful

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.validation.ConfigSchemaOutputFormat
import io.ralraro.core.config.validation.ConfigSchemaValidator
import io.ralraro.core.config.validation.ConfigValidationSeverity
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.yamlMapper
import java.io.File

internal object StatefulResourceConfigLoader {
    private val schemaValidator = ConfigSchemaValidator()
    private const val schemaName = "StatefulResourceDeclarations"

    fun loadForSpecFile(config: RalraroConfig, specFile: File): List<ResourceDetails> {
        // A spec with no mock definition, or a definition without a resources key, yields an empty
        // list rather than an error.
        val definition = config.mockSpecDefinitionFor(specFile) ?: return emptyList()
        val resources = definition.config["resources"] ?: return emptyList()
        return loadFromObjectAt(resources, specFile.path)
    }

    /**
     * Errors from this entry point carry only the bare location, with no spec prefix.
     */
    fun loadFromObject(config: Any): List<ResourceDetails> {
        return parseResources(config, null)
    }

    fun loadFromObjectAt(config: Any, specPath: String): List<ResourceDetails> {
        return parseResources(config, specPath)
    }

    private fun parseResources(config: Any, specPath: String?): List<ResourceDetails> {
        try {
            // Schema validation runs before convertValue, so malformed input is reported with its
            // breadcrumb before conversion is attempted.
            validateSchema(config).throwOnFailure()
        } catch (e: ContractException) {
            // Without a spec path, the schema error propagates unchanged. With one, its breadcrumb
            // is prefixed so it points inside the resources key, e.g. /0/resource becomes
            // /resources/0/resource.
            if (specPath == null) throw e
            val breadCrumb = "/resources${e.breadCrumb}"
            throw ContractException(
                errorMessage = "Invalid stateful mock config at spec '$specPath'#${breadCrumb}: ${e.errorMessage}",
                breadCrumb = breadCrumb,
            )
        }

        val entries = yamlMapper
            .convertValue(config, Array<ResourceEntry>::class.java)
            .toList()

        // Duplicate checks run on the converted entries before any ResourceDetails is built, so
        // one bad declaration makes the whole call fail.
        validateDeclarations(entries, specPath)
        return entries.map { (resource) ->
            ResourceDetails(
                name = resource.name,
                basePath = resource.basePath,
                operations = resource.operations.map { it.operation },
                commonOperationProperties = resource.commonOperationProperties,
            )
        }
    }

    private fun validateDeclarations(entries: List<ResourceEntry>, specPath: String?) {
        // seen holds (name, normalized base path) pairs; operationOwners maps (normalized base
        // path, operationId) to the first resource that claimed it.
        val seen = mutableSetOf<Pair<String, String>>()
        val operationOwners = mutableMapOf<Pair<String, String>, String>()
        entries.forEachIndexed { index, (resource) ->
            // Trailing slashes are ignored, so "/a/" and "/a" count as the same base path.
            val normalizedBasePath = resource.basePath.trimEnd('/').ifEmpty { "/" }
            // The same name under different base paths is accepted, e.g. orders at /a and at /b,
            // but orders at /a/ and /a clashes.
            val resourceKey = resource.name to normalizedBasePath
            if (!seen.add(resourceKey)) {
                throwConfigError(specPath, "/resources/$index/resource", "resource '${resource.name}' is already declared for basePath '$normalizedBasePath'")
            }

            resource.operations.forEachIndexed { operationIndex, (operation) ->
                val operationKey = normalizedBasePath to operation.id
                // putIfAbsent returns the earlier owner, so an operationId repeated under one base
                // path fails even when both claims come from the same resource; the same id under
                // another base path is accepted.
                val existingOwner = operationOwners.putIfAbsent(operationKey, resource.name)
                if (existingOwner != null) {
                    throwConfigError(
                        specPath,
                        "/resources/$index/resource/operations/$operationIndex/operation/id",
                        "operation '${operation.id}' under basePath '$normalizedBasePath' is already assigned to resource '$existingOwner'"
                    )
                }
            }
        }
    }

    private fun throwConfigError(specPath: String?, location: String, message: String): Nothing {
        // With no spec path, the message names only the pointer-style location.
        val where = specPath?.let { "spec '$it'#$location" } ?: location
        throw ContractException("Invalid stateful mock config at $where: $message", breadCrumb = location)
    }

    private fun validateSchema(config: Any): Result {
        // The config is converted into a JsonNode tree so it can be checked against the version 3
        // schema definition.
        val node: JsonNode = yamlMapper.valueToTree(config)
        val outputs = schemaValidator.validateDefinition(
            version = RalraroConfigVersion.VERSION_3,
            config = node,
            schemaName = schemaName,
            outputFormat = ConfigSchemaOutputFormat.LIST,
        )

        // Valid outputs are dropped. Each invalid output becomes a Failure at its instance
        // location, and warnings are marked partial before all failures are combined into one
        // Result.
        return Result.fromResults(outputs.mapNotNull { output ->
            if (output.valid) return@mapNotNull null
            Result.Failure(
                message = output.error ?: "Unknown error",
                breadCrumb = output.instanceLocation,
                isPartial = output.severity == ConfigValidationSeverity.WARNING,
            )
        })
    }
}
