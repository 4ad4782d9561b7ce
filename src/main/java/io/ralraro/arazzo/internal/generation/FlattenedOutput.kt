/*
 * Pairs an output at keyPath with its pattern and resolver, plus a callback that turns a matched
 * PatternEntry into an ArgumentBinding result.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.arazzo.internal.matching.PatternEntry

data class FlattenedOutput(
    val keyPath: String,
    val pattern: Pattern,
    val resolver: Resolver,
    val isOptional: Boolean,
    val matchingPath: String?,
    val callBack: (PatternEntry) -> Result<ArgumentBinding>
)
