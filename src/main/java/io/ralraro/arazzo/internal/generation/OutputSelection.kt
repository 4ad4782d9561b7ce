/*
 * One output a step offers to the steps after it, as handed to RequestRegistry.applyOutputSelections:
 * the absolute path it is read from (name, e.g. "$steps.login.outputs.data.me"), the root its key
 * paths are written under (sourceName, e.g. "response.body" or "outputs"), its pattern and
 * resolver, an optional path in the step's own response used when matching by name (key), and the
 * callback that turns a matched entry into a binding (result).
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

data class OutputSelection(
    val name: String,
    val sourceName: String,
    val pattern: Pattern,
    val resolver: Resolver,
    val key: String? = null,
    val result: (PatternEntry) -> Result<ArgumentBinding>
)
