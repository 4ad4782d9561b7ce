/*
 * One variable a GraphQL step's operation declares, as a value the step asks for: its name (key),
 * the pattern its schema type gives, the name it is asked for under (sourceName) and the default
 * the operation gives it, if any.
 */
package io.ralraro.arazzo.internal.generation.mutation

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class OutputMapping(
    val key: String,
    val pattern: Pattern,
    val sourceName: String,
    val defaultValue: Value? = null
)
