/*
 * Resolves a template expression by asking each resolver in turn for each lookup name, returning
 * the first value found or else the expression's default.
 */
package io.ralraro.enterprise.internal.interpolation

import io.ralraro.enterprise.internal.template.ast.TemplateNode.TemplateExpression
import io.ralraro.enterprise.internal.template.resolver.TemplateResolver
import io.ralraro.enterprise.internal.source.InterpolationSource

internal class ResolverChain(private val resolvers: List<TemplateResolver>) {
    fun resolve(expression: TemplateExpression): InterpolationSource {
        // Lookups form the outer loop, so an earlier lookup found by any resolver wins over a
        // later lookup, even one an earlier resolver would answer; a null from resolve moves on
        // to the next resolver.
        for (lookup in expression.lookups) {
            for (resolver in resolvers) {
                val value = resolver.resolve(lookup.name) ?: continue
                return InterpolationSource.Source(
                    sourceId = resolver.id,
                    lookupName = lookup.name,
                    raw = value,
                    valueOffset = lookup.range,
                )
            }
        }
        // Reached only when every resolver returns null for every lookup, or when either list is
        // empty.
        return InterpolationSource.Default(
            range = expression.defaultValue.range,
            raw = expression.defaultValue.raw,
        )
    }
}
