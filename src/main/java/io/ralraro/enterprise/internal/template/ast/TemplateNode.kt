/*
 * A template node is either literal text or an expression, and every node carries its own source
 * range.
 */
package io.ralraro.enterprise.internal.template.ast

import io.ralraro.enterprise.internal.template.TextRange

sealed interface TemplateNode {
    val range: TextRange

    data class TemplateText(
        val text: String,
        override val range: TextRange,
    ) : TemplateNode

    /**
     * An expression always carries a default value, which is never null, alongside its list of
     * lookups.
     */
    data class TemplateExpression(
        override val range: TextRange,
        val lookups: List<TemplateLookup>,
        val defaultValue: TemplateDefaultValue,
    ) : TemplateNode
}
