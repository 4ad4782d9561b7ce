/* Lints an inline document with every rule on (strictness complete) and lists what each rule reported where. */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.config.model.ConfigOrigin
import io.ralraro.linter.internal.config.model.LinterContext
import io.ralraro.linter.internal.config.model.RuleSettings
import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.engine.OpenApiLinter
import java.nio.file.Path

private val context = LinterContext(null, Path.of("."), "default", RuleSettings(RuleStrictness.COMPLETE), ConfigOrigin.LOCAL)

fun findings(ruleId: String, document: String): List<String> =
    OpenApiLinter.lint(document.trimIndent(), "/specs/api.yaml", context).problems
        .filter { it.ruleId == ruleId }
        .map { it.location.single().pointer.orEmpty() }
