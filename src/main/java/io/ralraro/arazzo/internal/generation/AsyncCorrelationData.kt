/*
 * Records where an async operation carries its correlation value, either a header or the payload
 * at a JSON pointer, and derives patterns and expressions from it. Factory.create builds it from
 * an OperationDTO and returns null when the operation declares no pointer or no location.
 * buildCorrelation resolves the pattern found at the pointer: a scalar is used directly, while
 * anything else is nested back under an empty object at the same pointer. The apply methods patch
 * only the pattern matching loc, so a given instance changes headers or payload, never both.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.support.patterns.ExampleMatcher
import io.ralraro.arazzo.internal.support.matching.HeaderMatcher
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.async.api.CorrelationLocation
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

internal data class AsyncCorrelationData(
    val sendTopic: String?,
    val parent: Pattern,
    val pointer: String,
    val loc: CorrelationLocation,
    val resolver: Resolver
) {
    companion object Factory {
        private val patternMerger = HeaderMatcher()
        private val correlationPatcher = ExampleMatcher()

        fun create(
            operation: OperationDTO,
            step: AsyncStep,
            action: StepObjectAction
        ): AsyncCorrelationData? {
            // An operation without both a correlation pointer and a location has no correlation,
            // so no data is produced.
            val pointer = operation.correlationJsonPointer ?: return null
            val location = operation.correlationLocation ?: return null
            val parent = when (location) {
                CorrelationLocation.HEADER -> operation.headersPattern
                CorrelationLocation.PAYLOAD -> operation.payloadPattern
            }

            // A Send action uses the operation's own topic, while any other action uses the
            // opposite operation's topic, which may be null.
            val sendTopic = when (action) {
                StepObjectAction.Send -> operation.topic
                else -> operation.oppositeDTO?.topic
            }

            return AsyncCorrelationData(
                sendTopic = sendTopic,
                parent = parent,
                pointer = pointer,
                loc = location,
                resolver = step.resolver
            )
        }
    }

    fun buildCorrelation(): CorrelationPattern {
        val basePattern = resolveBasePattern()
        // The pointer is passed as a location only for headers; payload correlations pass null.
        val location = if (this.loc == CorrelationLocation.HEADER) this.pointer else null

        val result = CorrelationPattern.of(sendTopic, basePattern, location)

        return result
    }

    fun locationKey(): String = when (loc) {
        CorrelationLocation.HEADER -> "message.header"
        CorrelationLocation.PAYLOAD -> "message.payload"
    }

    /**
     * For example, reference "s1" with a scalar at the pointer appends the pointer's path form to
     * "$steps.s1.outputs". A non-scalar target contributes an empty path instead.
     */
    fun buildExpression(reference: String): String {
        val outputsPrefix = "\$steps.${reference}.outputs"
        val resolvedValue = resolveCorrelationValue() ?: ""

        return ExpressionHelper.appendPath(outputsPrefix, resolvedValue)
    }

    fun applyHeaderCorrelation(headerPattern: JSONObjectPattern): JSONObjectPattern {
        val location = this.loc

        if (location != CorrelationLocation.HEADER) return headerPattern

        val pattern = buildCorrelation()
        val result = correlationPatcher.withPatternAt(headerPattern, pointer, pattern, resolver)

        // When patching does not yield an object pattern, the original header pattern is returned
        // unchanged.
        return result as? JSONObjectPattern ?: headerPattern
    }

    fun applyPayloadCorrelation(payload: Pattern): Pattern {
        val location = this.loc

        if (location != CorrelationLocation.PAYLOAD) return payload

        val pattern = buildCorrelation()
        return correlationPatcher.withPatternAt(payload, pointer, pattern, resolver)
    }

    private fun resolveBasePattern(): Pattern {
        val parent = resolveParent(resolver)
        // A scalar at the pointer is the correlation itself. Other patterns are re-placed at the
        // pointer inside an empty object, so the result keeps the original nesting.
        return when (parent) {
            is ScalarType -> parent
            else -> mergeWith(parent, resolver)
        }
    }

    private fun mergeWith(example: Pattern, resolver: Resolver): Pattern {
        return correlationPatcher.withPatternAt(emptyObjectPattern(), pointer, example, resolver)
    }

    private fun resolveParent(resolver: Resolver): Pattern {
        return patternMerger.resolvePattern(parent, resolver, "#" + pointer.removePrefix("#"))
    }

    private fun emptyObjectPattern(): Pattern = JSONObjectPattern()

    private fun resolveCorrelationValue(): String? {
        val value = ExpressionHelper.pointerToPath(pointer)
        val parent = resolveParent(resolver)

        // Only a scalar target yields a path. Structured targets return null, which
        // buildExpression treats as an empty path.
        if (parent is ScalarType) return value

        return null
    }
}
