/*
 * Wraps a workflow's JSON object pattern and resolves parsed paths into it, returning the
 * sub-pattern found together with the resolver that should interpret it.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.expression.KeySegment
import io.ralraro.arazzo.internal.expression.PathParser
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern

data class WorkflowIOPattern(val pattern: JSONObjectPattern, private val workflowResolver: Resolver, val outputPatterns: Map<String, PatternWithResolver>) {
    // Paths under "outputs.<name>" use the resolver of that output's pattern, all others the workflow's resolver
    fun resolve(path: String): PatternWithResolver {
        val segments = PathParser.parse(path)
        val refSegment = segments.firstOrNull() as? KeySegment
        val stepId = if (refSegment?.key == "outputs") {
            (segments.getOrNull(1) as? KeySegment)?.key
        } else null
        // For a path like outputs.total, the second segment picks outputPatterns["total"]; a
        // missing entry or a non-key second segment falls back to the workflow resolver.
        val resolver = stepId?.let { outputPatterns[it]?.resolver } ?: this.workflowResolver
        return getInputResolver().resolvePattern(pattern, resolver, segments).let {
            PatternWithResolver(it, resolver)
        }
    }
}
