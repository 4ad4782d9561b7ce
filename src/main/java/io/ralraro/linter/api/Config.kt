/*
 * A loaded linter config and where it came from; forProfile selects one of its profiles for a lint,
 * resolveProfiles names the profile each requested one (or none) resolves to, and hasProfile says
 * whether a name can be selected.
 */
package io.ralraro.linter.api

import io.ralraro.linter.internal.config.context.ConfigInvocation
import io.ralraro.linter.internal.config.model.ConfigOrigin
import io.ralraro.linter.internal.config.model.LinterConfig
import io.ralraro.linter.internal.config.model.LinterContext
import java.nio.file.Path

data class Config(
    val configFile: Path,
    val workingDirectory: Path,
    val value: LinterConfig,
    val configOrigin: ConfigOrigin,
    val configInvocation: ConfigInvocation,
) {
    fun forProfile(profile: String?): LinterContext {
        val name = value.profileName(profile)
        return LinterContext(configFile, workingDirectory, name, value.settings(name), configOrigin)
    }

    fun resolveProfiles(requested: List<String?>): List<String> = requested.map(value::profileName)

    fun hasProfile(name: String): Boolean = runCatching { value.profileName(name) }.isSuccess
}
