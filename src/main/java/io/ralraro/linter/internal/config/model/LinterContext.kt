/*
 * A loaded linter config for one run: the config file (null when none), the project directory that
 * reports go under, the selected profile and its rule settings.
 */
package io.ralraro.linter.internal.config.model

import java.nio.file.Path

data class LinterContext(
    val configPath: Path?,
    val projectDirectory: Path,
    val profile: String?,
    val ruleSettings: RuleSettings,
    val configOrigin: ConfigOrigin,
)
