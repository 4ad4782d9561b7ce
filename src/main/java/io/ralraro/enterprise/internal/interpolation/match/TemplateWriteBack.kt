/*
 * Maps an edited value at one JSON location back onto the interpolated template it was rendered
 * from. The edited string is split into per-part values. Each changed expression is then routed by
 * its source. Inline defaults are rewritten in the original template text. Expressions bound to a
 * named source stay as written and are reported as external changes. If the split fails, the
 * edited node is kept and an issue is attached.
 */
package io.ralraro.enterprise.internal.interpolation.match

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.enterprise.internal.interpolation.update.InterpolatedDefaultUpdate
import io.ralraro.enterprise.internal.interpolation.update.UpdateApplier
import io.ralraro.enterprise.internal.json.JsonAdapter
import io.ralraro.enterprise.internal.json.Resolver2
import io.ralraro.enterprise.internal.source.InterpolationSource
import io.ralraro.enterprise.internal.source.TemplateNodeTrace.InterpolatedTemplateNodeTrace
import io.ralraro.enterprise.internal.source.TemplatePartTrace
import io.ralraro.enterprise.internal.source.TemplatePartTrace.ExpressionTemplatePartTrace
import io.ralraro.enterprise.internal.template.writeback.result.ExternalTemplateValueChange
import io.ralraro.enterprise.internal.template.writeback.result.TemplateIssue
import io.ralraro.enterprise.internal.template.writeback.result.WriteBackValueResult
import kotlin.text.trimIndent

internal class TemplateWriteBack<N>(
    private val nodeReader: Resolver2<N>,
    private val codec: JsonAdapter<N>
) {
    fun rewriteTemplate(node: N, pointer: JsonPointer, trace: InterpolatedTemplateNodeTrace<N>): WriteBackValueResult<N> {
        val modifiedText = codec.stringValue(node)
        // Unchanged value: keep the original template text
        if (modifiedText == trace.resolvedText) return WriteBackValueResult(value = codec.fromText(trace.originalText))
        // A non-string node gives null here. Null can never equal the non-null resolvedText above,
        // so such a node always takes this path and is returned unchanged.
        if (modifiedText == null) return unsafeResult("modified value is not a string", node, pointer, null, trace)

        // Map keys are indexes into trace.parts. A null map means the surrounding literal text
        // could not pin down each expression's new value, so nothing in the template is rewritten.
        val changedExpressions = ExpressionMatcher.extractGroups(trace, modifiedText) ?: return unsafeResult("literal anchors were missing or ambiguous", node, pointer, modifiedText, trace)
        val literalChangedExpressions = changedExpressions.toLiteralChanges(trace)
        val writeBackRequestedChanged = changedExpressions.toExternalChanges(pointer, trace)
        // Only default-backed edits are spliced into originalText. Source-backed expressions keep
        // their original text, so their new values reach the caller only through
        // externalValueChanges.
        val sourceUpdatedDocumentText = UpdateApplier.applyUpdates(trace.originalText, literalChangedExpressions)
        // The patched template text is read back as a node, so the result holds template text
        // rather than the resolved value.
        return WriteBackValueResult(value = codec.fromText(sourceUpdatedDocumentText), externalValueChanges = writeBackRequestedChanged)
    }

    /**
     * Keeps only changed expressions whose source is Default. Each one becomes a replacement
     * of the default's text range with the described inferred value.
     */
    private fun Map<Int, String>.toLiteralChanges(trace: InterpolatedTemplateNodeTrace<N>): List<InterpolatedDefaultUpdate> {
        return trace.parts.mapIndexedNotNull { index, part ->
            val changedExpression = toExternalChange(index, part) ?: return@mapIndexedNotNull null
            val source = changedExpression.expressionPart.interpolatedExpression.source
            return@mapIndexedNotNull when (source) {
                is InterpolationSource.Source -> null
                is InterpolationSource.Default -> InterpolatedDefaultUpdate(
                    range = source.range, updatedDefault = changedExpression.inferredValueType
                )
            }
        }
    }

    /**
     * Handles the Source-backed counterpart of toLiteralChanges. It pairs the value the expression
     * resolved to with the requested node and lookup name, so the named source can be updated
     * instead of the template.
     */
    private fun Map<Int, String>.toExternalChanges(pointer: JsonPointer, trace: InterpolatedTemplateNodeTrace<N>): List<ExternalTemplateValueChange<N>> {
        return trace.parts.mapIndexedNotNull { index, part ->
            val changedExpression = toExternalChange(index, part) ?: return@mapIndexedNotNull null
            val source = changedExpression.expressionPart.interpolatedExpression.source
            return@mapIndexedNotNull when (source) {
                is InterpolationSource.Default -> null
                is InterpolationSource.Source -> ExternalTemplateValueChange(
                    sourceId = source.sourceId,
                    resolvedValue = changedExpression.expressionPart.interpolatedExpression.value,
                    requestedValue = changedExpression.inferredValueNode,
                    lookupName = source.lookupName,
                    pointer = pointer,
                    suggestedRawValue = changedExpression.inferredValueType
                )
            }
        }
    }

    /**
     * Returns null for literal parts, for indexes missing from the extracted map, and for
     * expressions whose new text equals their resolved text. Example: an expression resolved to 42
     * and edited to 43 yields a node parsed from 43, plus nodeReader's description of it.
     */
    private fun Map<Int, String>.toExternalChange(index: Int, part: TemplatePartTrace<N>): ChangedInterpolatedExpression<N>? {
        val expressionPart = part as? ExpressionTemplatePartTrace<N> ?: return null
        val renderedValue = this[index] ?: return null
        if (renderedValue == expressionPart.resolvedText) return null
        val inferredValueNode = codec.fromText(renderedValue)
        return ChangedInterpolatedExpression(
            inferredValueNode = inferredValueNode,
            inferredValueType = nodeReader.describe(inferredValueNode),
            expressionPart = expressionPart
        )
    }

    /**
     * Keeps the edited node as is, matching the message that the value was written as plain text.
     */
    private fun unsafeResult(reason: String, node: N, pointer: JsonPointer, modifiedText: String?, trace: InterpolatedTemplateNodeTrace<N>): WriteBackValueResult<N> {
        return WriteBackValueResult(
            value = node, issues = listOf(
                TemplateIssue.UnsafeInterpolatedTemplateUpdate(
                    reason = reason, message = describeUnsafeReason(pointer = pointer),
                    pointer = pointer, originalText = trace.originalText,
                    resolvedText = trace.resolvedText, modifiedText = modifiedText
                )
            )
        )
    }

    private fun describeUnsafeReason(pointer: JsonPointer): String {
        return """
        Template at $pointer could not be safely retained because the interpolated value changed in a way that could not be mapped back to template defaults.
        The modified value was written as plain text.
        """.trimIndent()
    }
}
