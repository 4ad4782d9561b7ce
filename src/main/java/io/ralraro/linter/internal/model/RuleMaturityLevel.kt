/*
 * API maturity levels, lowest first: a document reaches a level when no active problem of a rule at
 * that level or below remains.
 */
package io.ralraro.linter.internal.model

enum class RuleMaturityLevel(val displayName: String) {
    silver("Silver"),
    gold("Gold"),
}
