/*
 * A value for one variable of a GraphQL step's operation (mapping), filled from response; the
 * variable's default from the operation, if any, is kept as a workflow input default.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.generation.mutation.OutputMapping
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.core.value.Value

data class GraphQLArgument(
    override val stepId: String,
    val response: ResponseValue,
    val mapping: OutputMapping,
) : ArgumentBinding() {
    fun defaultEntry(): Pair<String, Value>? = mapping.defaultValue?.let { mapping.key to it }
}
