/*
 * Pairs a pattern with the resolver that must be used with it.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

data class PatternWithResolver(
    val pattern: Pattern,
    val resolver: Resolver,
)
