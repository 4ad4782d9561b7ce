/*
 * What generation decides for one step: bind a parameter to a value (ParameterBinding), expose an
 * output of the step another step or the workflow reads, guarded by an END action when the value
 * may be missing (NullCheck), a group of bindings for a nested step (SubWorkflow), a rewrite of the
 * whole step (StepTransform), or a binding a step kind cannot take (Unsupported). stepId names the
 * step the binding applies to.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.support.matching.HeaderMatcher
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.core.pattern.Pattern

sealed class ArgumentBinding {
    abstract val stepId: String

    data class ParameterBinding(
        val name: String,
        val location: ParameterLocation,
        val value: ResponseValue,
        override val stepId: String = "",
    ) : ArgumentBinding()

    /**
     * An output of step stepId read at pointer below basePath ("$response.body" + "/data/me/id"),
     * stored in the step's outputs as outputName. source is the matched entry (its keyPath, e.g.
     * "response.body.data.me.id", and outputReference, "$steps.<id>.outputs.<outputName>").
     */
    data class NullCheck(
        override val stepId: String,
        val source: PatternEntry,
        val selector: Selector,
        val schema: Pattern,
        val outputName: String,
        val basePath: String,
    ) : ArgumentBinding() {
        /**
         * isOptional: the value may be absent at run time and readers need a guard for it.
         */
        data class Selector(val pointer: String, val isOptional: Boolean)

        /**
         * The runtime expression the output reads: a fragment below a response or message
         * ("$response.body#/data/me/id"), a dotted name below a called workflow's "$outputs".
         */
        val expression: String
            get() = if (basePath == "\$$OUTPUTS") {
                val tail = selector.pointer.removePrefix("/")
                ExpressionHelper.appendFragment(ExpressionHelper.joinPath(basePath, tail.substringBefore("/")), tail.substringAfter("/", ""))
            } else ExpressionHelper.appendFragment(basePath, selector.pointer)

        /**
         * The step's outputs with this one added (or replaced under its name).
         */
        fun updateOutputs(outputs: Map<String, OutputValue>): Map<String, OutputValue> =
            outputs + (outputName to OutputValue.Expression(ArazzoExpression(expression)))

        companion object {
            private const val OUTPUTS = "outputs"
            private val matcher = HeaderMatcher()

            /**
             * Binds the matched entry to step stepId's value under sourceName ("response.body",
             * "outputs"). The entry's key path must lie below sourceName and reach a value of
             * pattern (the shape below sourceName); otherwise the result is a failure.
             */
            fun create(stepId: String, sourceName: String, pattern: Pattern, entry: PatternEntry): Result<NullCheck> = runCatching {
                val relative = when {
                    entry.keyPath == sourceName -> ""
                    entry.keyPath.startsWith("$sourceName.") -> entry.keyPath.removePrefix("$sourceName.")
                    entry.keyPath.startsWith("$sourceName[") -> entry.keyPath.removePrefix(sourceName)
                    else -> throw IllegalArgumentException("Output '${entry.keyPath}' of step '$stepId' does not lie below '$sourceName'")
                }
                val segments = PathSegment2.PathParser.parse(relative)
                matcher.resolvePattern(pattern, entry.resolver, segments)
                val pointer = segments.joinToString("") { segment ->
                    when (segment) {
                        is PathSegment2.KeySegment -> "/" + segment.key.replace("~", "~0").replace("/", "~1")
                        is PathSegment2.IndexSegment -> "/${segment.index}"
                    }
                }
                val outputName = entry.outputReference.substringAfterLast(".$OUTPUTS.", ExpressionHelper.toExpression(entry.keyPath))
                NullCheck(
                    stepId = stepId,
                    source = entry,
                    selector = Selector(pointer, entry.isOptional && entry.requiresOptionalPresenceGuard),
                    schema = pattern,
                    outputName = outputName,
                    basePath = "\$$sourceName",
                )
            }
        }
    }

    data class SubWorkflow(override val stepId: String, val bindings: List<ArgumentBinding>) : ArgumentBinding()

    data class StepTransform(override val stepId: String, val transform: (Step2) -> Step2) : ArgumentBinding()

    data class Unsupported(override val stepId: String, val reason: String) : ArgumentBinding()
}
