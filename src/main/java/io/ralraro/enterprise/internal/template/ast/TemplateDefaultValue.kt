/*
 * Default-value text kept as a raw string, with its source range.
 */
package io.ralraro.enterprise.internal.template.ast

import io.ralraro.enterprise.internal.template.TextRange

data class TemplateDefaultValue(
    val raw: String,
    val range: TextRange,
)
