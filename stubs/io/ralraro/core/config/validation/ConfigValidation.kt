/* Stand-in for the outside library io.ralraro.core.config.validation: written from this project's callers, called members
 * only. Checks a config, or one definition of its schema, against the JSON schema of its version (a resource) with the
 * networknt validator. */
package io.ralraro.core.config.validation

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.networknt.schema.Schema
import com.networknt.schema.SchemaLocation
import com.networknt.schema.SchemaRegistry
import com.networknt.schema.SchemaRegistryConfig
import com.networknt.schema.SpecificationVersion
import com.networknt.schema.path.PathType
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.utilities.yamlMapper
import java.nio.file.Path

enum class ConfigSchemaOutputFormat { LIST }

enum class ConfigValidationSeverity { ERROR, WARNING }

/** One unit of the list output: a failed check, where it failed (a JSON pointer) and its message. */
data class Output(
    val valid: Boolean,
    val error: String?,
    val instanceLocation: String,
    val severity: ConfigValidationSeverity = ConfigValidationSeverity.ERROR,
)

sealed class ConfigValidationResult {
    object Valid : ConfigValidationResult()

    data class Invalid(val output: List<Output>) : ConfigValidationResult()
}

class ConfigSchemaValidator {
    /** Checks [config] against the whole schema of [version]. */
    fun validate(version: RalraroConfigVersion, config: JsonNode, outputFormat: ConfigSchemaOutputFormat): List<Output> =
        outputs(registry.getSchema(SchemaLocation.of(version.schemaLocation)), config)

    /** Checks [config] against the definition [schemaName] in the `$defs` of the schema of [version]. */
    fun validateDefinition(
        version: RalraroConfigVersion,
        config: JsonNode,
        schemaName: String,
        outputFormat: ConfigSchemaOutputFormat,
    ): List<Output> = outputs(registry.getSchema(SchemaLocation.of("${version.schemaLocation}#/\$defs/$schemaName")), config)

    private fun outputs(schema: Schema, config: JsonNode): List<Output> = schema.validate(config).map { error ->
        val location = error.instanceLocation.toString()
        Output(false, "${location.ifEmpty { "/" }}: ${error.message}", location)
    }

    private companion object {
        val registry: SchemaRegistry = SchemaRegistry.withDefaultDialect(SpecificationVersion.DRAFT_2020_12) {
            it.schemaRegistryConfig(SchemaRegistryConfig.builder().pathType(PathType.JSON_POINTER).build())
        }
    }
}

class RalraroConfigValidator(private val schemaValidator: ConfigSchemaValidator = ConfigSchemaValidator()) {
    /** Checks the config text read from [path]; its `version` picks the schema (version 3 when absent or unknown). */
    fun validate(yaml: String, path: Path, format: ConfigSchemaOutputFormat): ConfigValidationResult {
        val node = try {
            yamlMapper.readTree(yaml)
        } catch (e: JsonProcessingException) {
            return ConfigValidationResult.Invalid(listOf(Output(false, "$path is not valid YAML: ${e.originalMessage}", "")))
        }
        val version = RalraroConfigVersion.entries.firstOrNull { it.value == node?.path("version")?.asInt() }
            ?: RalraroConfigVersion.VERSION_3
        val outputs = schemaValidator.validate(version, node ?: yamlMapper.createObjectNode(), format)
        return if (outputs.any { !it.valid && it.severity == ConfigValidationSeverity.ERROR }) {
            ConfigValidationResult.Invalid(outputs.map { it.copy(error = "$path: ${it.error}") })
        } else {
            ConfigValidationResult.Valid
        }
    }
}
