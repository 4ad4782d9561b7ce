/*
 * Groups a named input schema with generated argument bindings and per-name default values; both
 * of these stay empty unless given.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

internal data class GraphQLArgumentResolution(
    val inputSchema: Map<String, Pattern>,
    val generatedMutations: List<ArgumentBinding> = emptyList(),
    val inputDefaults: Map<String, Map<String, Value>> = emptyMap()
)
