/*
 * A profile's rule settings: its strictness, the severities it sets per rule id, and per rule id the
 * JSON pointers whose problems it ignores.
 */
package io.ralraro.linter.internal.config.model

import io.ralraro.linter.internal.core.RuleStrictness
import io.ralraro.linter.internal.model.LintSeverity

data class RuleSettings(
    val strictness: RuleStrictness = RuleStrictness.RECOMMENDED,
    val severities: Map<String, LintSeverity> = emptyMap(),
    val ignored: Map<String, Set<String>> = emptyMap(),
)
