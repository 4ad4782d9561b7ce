/*
 * Records a runtime operand reference as raw text, a root, path segments, an optional pointer and
 * the text range it covers.
 */
package io.ralraro.arazzo.internal.criterion.expression

import io.ralraro.arazzo.internal.criterion.TextRange

data class RuntimeOperandPath(
    val raw: String,
    val root: String,
    val segments: List<String>,
    val pointer: String?,
    val range: TextRange
)
