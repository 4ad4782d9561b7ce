/*
 * What a GraphQL step's operation must be rewritten against: the operation read from the step's
 * source description and the response fields later steps and the workflow's outputs use, each as
 * the path of field names (aliases where the query gives them) below "data", taken from the null
 * checks bound to the step ("response.body.data.me.items[0].id" gives [me, items, id]).
 */
package io.ralraro.arazzo.internal.generation.mutation

import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.arazzo.internal.generation.ArgumentBinding
import io.ralraro.arazzo.internal.graphql.ArazzoGraphQLOperation

data class MutationContext(val operation: ArazzoGraphQLOperation, val usedPaths: List<List<String>>)

object MutationContextFactory {
    private val DATA_ROOT = listOf("response", "body", "data")

    fun create(operation: ArazzoGraphQLOperation, nullChecks: List<ArgumentBinding.NullCheck>): MutationContext {
        val paths = nullChecks.mapNotNull { dataPath(it.source.keyPath) }.filter { it.isNotEmpty() }.distinct()
        return MutationContext(operation, paths)
    }

    private fun dataPath(keyPath: String): List<String>? {
        val keys = PathSegment2.PathParser.parse(keyPath).filterIsInstance<PathSegment2.KeySegment>().map { it.key }
        return keys.takeIf { it.take(DATA_ROOT.size) == DATA_ROOT }?.drop(DATA_ROOT.size)
    }
}
