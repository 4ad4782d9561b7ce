/*
 * Records where a resolved reference landed: source, JSON pointer and target node.
 */
package io.ralraro.linter.internal.ref

import com.fasterxml.jackson.databind.JsonNode

data class ResolvedRefTarget(
    val source: String,
    val pointer: String,
    val node: JsonNode,
)
