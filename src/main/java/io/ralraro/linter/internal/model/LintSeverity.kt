/*
 * How a rule's findings count: error fails the run, warn is reported only, off turns the rule off.
 */
package io.ralraro.linter.internal.model

enum class LintSeverity { error, warn, off }
