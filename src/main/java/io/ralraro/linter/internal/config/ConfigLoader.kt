/*
 * Loads a linter config file (YAML or JSON) and selects a profile from it. The file holds either
 * `profiles: {name: profile}` or a single profile at its root; a profile has `strictness`
 * (starter, lenient, recommended or complete; recommended by default), `rules` (rule id to error,
 * warn or off, or to {severity: ...}) and `ignore` (rule id to the JSON pointers it ignores).
 * Without a file the defaults apply. A bad file, severity, strictness or profile throws
 * IllegalArgumentException.
 */
package io.ralraro.linter.internal.config

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.linter.internal.config.model.ConfigOrigin
import io.ralraro.linter.internal.config.model.LinterConfig
import io.ralraro.linter.internal.config.model.LinterContext
import io.ralraro.linter.internal.config.model.RuleSettings
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.model.LintSeverity
import java.nio.file.Path

object ConfigLoader {
    private val mapper = ObjectMapper(YAMLFactory())

    fun load(configPath: Path?, profileName: String?, workingDirectory: Path, configOrigin: ConfigOrigin): LinterContext {
        val config = configPath?.let(::load) ?: LinterConfig(emptyMap())
        val name = config.profileName(profileName)
        return LinterContext(configPath, workingDirectory, name, config.settings(name), configOrigin)
    }

    fun load(configPath: Path): LinterConfig {
        val root = runCatching { mapper.readTree(configPath.toFile()) }.getOrElse {
            throw IllegalArgumentException("Cannot read the linter config $configPath: ${it.message}")
        }?.takeIf { it.isObject } ?: throw IllegalArgumentException("The linter config $configPath must hold a mapping.")
        val profiles = root.get("profiles")?.properties()?.associate { it.key to it.value } ?: mapOf(LinterConfig.DEFAULT_PROFILE to root)
        return LinterConfig(profiles.mapValues { settings(it.value) })
    }

    private fun settings(profile: JsonNode): RuleSettings = RuleSettings(
        strictness = profile.get("strictness")?.let { enumValue<RuleStrictness>(it.asText(), "strictness") }
            ?: RuleStrictness.RECOMMENDED,
        severities = profile.path("rules").properties().associate { (id, value) ->
            // YAML reads a bare off as false.
            val severity = value.get("severity") ?: value
            id to enumValue<LintSeverity>(if (severity.isBoolean && !severity.booleanValue()) "off" else severity.asText(), "severity of $id")
        },
        ignored = profile.path("ignore").properties().associate { (id, pointers) ->
            id to (if (pointers.isArray) pointers.map { it.asText() } else listOf(pointers.asText())).toSet()
        },
    )

    private inline fun <reified T : Enum<T>> enumValue(text: String, what: String): T =
        enumValues<T>().firstOrNull { it.name.equals(text, ignoreCase = true) }
            ?: throw IllegalArgumentException("Invalid $what '$text' in the linter config.")
}
