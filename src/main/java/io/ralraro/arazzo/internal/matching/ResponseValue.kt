/*
 * One row a request source yields: the path it stands at, the pattern of its value, whether it is
 * optional, the steps it depends on and the candidate outputs bound into it. value is the runtime
 * expression of the path; sample a value the pattern generates.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class ResponseValue(
    val path: String,
    val pattern: Pattern,
    val isOptional: Boolean,
    val dependsOn: List<String> = emptyList(),
    val entries: List<PatternEntry> = emptyList(),
) {
    val value: String get() = if (path.startsWith("\$")) path else "\$$path"

    val sample: Value get() = pattern.generate(Resolver())

    companion object {
        fun create(path: String, pattern: Pattern, isOptional: Boolean, dependsOn: List<String>): ResponseValue =
            ResponseValue(path, pattern, isOptional, dependsOn)
    }
}
