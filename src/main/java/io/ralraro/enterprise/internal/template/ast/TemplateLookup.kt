/*
 * One named lookup inside an expression, with the range it covers.
 */
package io.ralraro.enterprise.internal.template.ast

import io.ralraro.enterprise.internal.template.TextRange

data class TemplateLookup(
    val name: String,
    val range: TextRange,
)
