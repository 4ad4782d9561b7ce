/*
 * Template content as an ordered list of nodes, plus the whole range.
 */
package io.ralraro.enterprise.internal.template.ast

import io.ralraro.enterprise.internal.template.TextRange

data class TemplateDocument(
    val parts: List<TemplateNode>,
    val range: TextRange,
)
