/* Stand-in for the outside library io.ralraro.core.config (config files and per-spec settings): written from this project's
 * callers, called members only. */
package io.ralraro.core.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.v3.RalraroConfigV3Impl
import io.ralraro.core.config.v3.components.runOptions.IRunOptionSpecification
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.yamlMapper
import java.io.File

/** Config file versions, with the JSON schema each is checked against. */
enum class RalraroConfigVersion(val value: Int, val schemaLocation: String) {
    VERSION_3(3, "classpath:schemas/ralraro-config-v3.schema.json")
}

/**
 * The run options that apply to one specification: [config] holds the options of its protocol (without the list of
 * specs), [spec] the entry for this specification in that list.
 */
data class RalraroSpecConfig(val config: Map<String, Any?>?, val spec: Spec?) {
    data class Spec(override val config: Map<String, Any?>) : IRunOptionSpecification

    /** The protocol options overlaid with the specification's own. */
    fun resolvedConfig(): Map<String, Any?> = config.orEmpty() + spec?.config.orEmpty()
}

/** Reads a version 3 config file (YAML, or JSON, which YAML includes); specification paths are relative to its folder. */
fun File.toRalraroConfig(): RalraroConfig {
    if (!isFile) throw ContractException("Ralraro config file $path does not exist")
    val root = yamlMapper.readTree(this)
    if (root == null || !root.isObject) throw ContractException("Ralraro config file $path does not hold a YAML object")
    val version = root.path("version")
    if (!version.isMissingNode && version.asInt() != RalraroConfigVersion.VERSION_3.value) {
        throw ContractException("Ralraro config file $path has version ${version.asText()}; only version 3 is supported")
    }
    return RalraroConfigV3Impl(root, absoluteFile.parentFile)
}
