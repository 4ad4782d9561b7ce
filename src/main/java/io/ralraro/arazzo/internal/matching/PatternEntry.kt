/*
 * Describes one candidate output that a request parameter can bind to: its key path, output
 * reference and schema pattern, plus a callback that produces the ArgumentBinding when this entry
 * is chosen.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.arazzo.internal.generation.ArgumentBinding
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

data class PatternEntry(
    val keyPath: String,
    val outputReference: String,
    val pattern: Pattern,
    val isOptional: Boolean,
    val callback: (PatternEntry) -> Result<ArgumentBinding>,
    val resolver: Resolver,
    val matchingPath: String? = null,
    val asyncDep: List<String> = emptyList(),
    val requiresOptionalPresenceGuard: Boolean = true
)
