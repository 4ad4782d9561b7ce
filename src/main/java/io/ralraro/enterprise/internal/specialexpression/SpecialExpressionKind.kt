/*
 * Enumerates the kinds of special expression found in example values, each with the failure
 * message reported for it.
 */
package io.ralraro.enterprise.internal.specialexpression

enum class SpecialExpressionKind(val message: String) {
    MATCHER("Matcher expressions can only be used in external examples."),
    PATTERN_TOKEN("Pattern tokens can only be used in external examples."),
    SUBSTITUTION("Substitution expressions can only be used in external examples."),
    TEMPLATE_VALUE("Template value expressions can only be used in external examples.")
}
