/*
 * Walks a JSON-like template tree and replaces string values that contain "${" expressions with
 * looked-up values, returning the rebuilt tree, one combined Result and a trace index of every
 * substitution. resolveNode dispatches on node kind, and objects and arrays rebuild themselves
 * from their resolved children while merging the children's results and traces. Each string is
 * parsed into a TemplatePart. A whole expression is replaced by the looked-up node itself, so that
 * node's type is kept, while mixed text and expressions are concatenated into a new string.
 * Lookup, render or parse failures keep the original node and report a failure located by JSON
 * pointer and source range.
 */
package io.ralraro.enterprise.internal.interpolation

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.core.Result
import io.ralraro.enterprise.internal.json.JsonAdapter
import io.ralraro.enterprise.internal.json.LookupResult
import io.ralraro.enterprise.internal.json.NodeKind
import io.ralraro.enterprise.internal.json.JsonLikeProperty
import io.ralraro.enterprise.internal.json.Resolver2
import io.ralraro.enterprise.internal.json.TemplateAbleDocument
import io.ralraro.enterprise.internal.source.InterpolationSource
import io.ralraro.enterprise.internal.source.ResolvedExpressionTrace
import io.ralraro.enterprise.internal.source.TemplateNodeTrace
import io.ralraro.enterprise.internal.source.TemplatePartTrace
import io.ralraro.enterprise.internal.source.TemplateTraceIndex
import io.ralraro.enterprise.internal.template.TemplateResult
import io.ralraro.enterprise.internal.template.ast.TemplateNode
import io.ralraro.enterprise.internal.template.failure.TemplateFailureFactory

internal class InterpolationResolver<N : Any>(
    private val resolver: Resolver2<N>,
    private val nodeAccessor: JsonAdapter<N>,
    private val results: TemplateFailureFactory,
    private val bindings: ResolverChain,
    private val parser: TemplatePartParser,
) {
    fun resolve(document: TemplateAbleDocument<N>): TemplateResolutionResult<N> {
        // Resolution starts at the root with an empty pointer, and the document's file path is
        // passed down only so failures can be mapped to source locations.
        val result = resolveNode(document.root, JsonPointer.empty(), document.filePath)
        return TemplateResolutionResult(
            document = document.copy(root = result.value),
            result = result.result,
            traceIndex = result.traceIndex,
        )
    }

    private fun resolveNode(node: N, pointer: JsonPointer, text: String): ResolvedValue<N> {
        // Kinds other than string, object and array are returned as they are, with no trace.
        return when (nodeAccessor.kindOf(node)) {
            NodeKind.STRING -> resolveString(node, text, pointer)
            NodeKind.OBJECT -> resolveObject(node, pointer, text)
            NodeKind.ARRAY -> resolveArray(node, pointer, text)
            else -> ResolvedValue(value = node)
        }
    }

    private fun resolveObject(node: N, pointer: JsonPointer, text: String): ResolvedValue<N> {
        val properties = mutableListOf<JsonLikeProperty<N>>()
        val results = mutableListOf<Result>()
        var traceIndex = TemplateTraceIndex<N>()
        // Every property is resolved even after one fails, so all failures are reported together.
        // Property order is kept, and each child's pointer extends this one, for example /a then
        // /a/b.
        nodeAccessor.properties(node).forEach { property ->
            val resolved = resolveNode(
                node = property.value,
                pointer = pointer.appendProperty(property.key),
                text = text,
            )
            results.add(resolved.result)
            traceIndex = traceIndex.merge(resolved.traceIndex)
            properties.add(JsonLikeProperty(value = resolved.value, key = property.key))
        }

        return ResolvedValue(
            value = nodeAccessor.fromProperties(properties),
            result = Result.fromResults(results),
            traceIndex = traceIndex,
        )
    }

    private fun resolveArray(node: N, pointer: JsonPointer, text: String): ResolvedValue<N> {
        val elements = mutableListOf<N>()
        val results = mutableListOf<Result>()
        var traceIndex = TemplateTraceIndex<N>()
        nodeAccessor.elements(node).forEach { element ->
            val resolved = resolveNode(element.value, pointer.appendIndex(element.index), text)
            results.add(resolved.result)
            elements.add(resolved.value)
            traceIndex = traceIndex.merge(resolved.traceIndex)
        }

        return ResolvedValue(
            value = nodeAccessor.fromElements(elements),
            result = Result.fromResults(results),
            traceIndex = traceIndex,
        )
    }

    private fun resolveString(node: N, text: String, pointer: JsonPointer): ResolvedValue<N> {
        // Only strings containing a template opening are parsed; everything else is left untouched
        val content = nodeAccessor.stringValue(node) ?: return ResolvedValue(value = node)
        if (!content.contains("\${")) return ResolvedValue(value = node)

        val context = ResolutionContext(text, pointer)
        // A parse failure keeps the string node unchanged and turns every diagnostic into its own
        // failure.
        return when (val parsed = parser.parseInterpolation(content)) {
            is TemplateResult.Failure -> ResolvedValue(
                value = node,
                result = collectResults(context, parsed),
            )

            is TemplateResult.Success -> resolveTemplate(node, content, parsed.value, context)
        }
    }

    private fun resolveTemplate(
        node: N,
        text: String,
        part: TemplatePart,
        context: ResolutionContext,
    ): ResolvedValue<N> {
        return when (part) {
            // The parsed content has nothing to substitute, so the node is kept as it is.
            TemplatePart.Literal -> ResolvedValue(value = node)
            is TemplatePart.WholeExpression -> resolveReference(node, context, text, part.expression)
            is TemplatePart.Interpolated -> resolveInterpolated(node, text, part.parts, context)
        }
    }

    private fun resolveReference(
        node: N,
        context: ResolutionContext,
        text: String,
        expression: TemplateNode.TemplateExpression,
    ): ResolvedValue<N> {
        // The binding chain maps the expression to a source. The source's raw form is what gets
        // looked up, and its range locates any error.
        val source = bindings.resolve(expression)
        val resolved = resolveLookup(node, context, source)
        // The trace entry is added whether or not the lookup succeeded. On failure it records the
        // original node as the value.
        return resolved.addTraceEntry(
            part = TemplateNodeTrace.WholeExpressionTemplateNodeTrace(
                pointer = context.pointer,
                originalText = text,
                expression = ResolvedExpressionTrace(
                    source = source,
                    value = resolved.value,
                ),
            ),
        )
    }

    private fun resolveInterpolated(
        node: N,
        text: String,
        parts: List<TemplateNode>,
        context: ResolutionContext,
    ): ResolvedValue<N> {
        val builder = StringBuilder()
        val sources = mutableListOf<TemplatePartTrace<N>>()
        // Parts are resolved in order. For example "id-${x}" becomes "id-" followed by the
        // rendered value of x, giving "id-42" when x renders as 42.
        parts.forEach { part ->
            val resolved = resolvePart(node, part, context)
            // The first failing part aborts the whole interpolation and keeps the original node
            if (!resolved.result.isSuccess()) return ResolvedValue(value = node, result = resolved.result)

            // Only parts whose result was success reach this point, and each part's trace is kept
            // in order.
            builder.append(resolved.text)
            resolved.trace?.let(sources::add)
        }

        val content = builder.toString()
        return ResolvedValue(
            value = nodeAccessor.fromText(content),
            traceIndex = TemplateTraceIndex<N>().withNode(
                TemplateNodeTrace.InterpolatedTemplateNodeTrace(
                    pointer = context.pointer,
                    originalText = text,
                    parts = sources,
                    resolvedText = content,
                ),
            ),
        )
    }

    private fun resolvePart(
        node: N,
        part: TemplateNode,
        context: ResolutionContext,
    ): ResolvedInterpolationPart<N> {
        return when (part) {
            is TemplateNode.TemplateText -> ResolvedInterpolationPart(
                text = part.text,
                trace = TemplatePartTrace.LiteralTemplatePartTrace(text = part.text),
            )

            is TemplateNode.TemplateExpression -> resolveExpression(node, context, part)
        }
    }

    private fun resolveExpression(
        node: N,
        context: ResolutionContext,
        expression: TemplateNode.TemplateExpression,
    ): ResolvedInterpolationPart<N> {
        val source = bindings.resolve(expression)
        val resolved = resolveLookup(node, context, source)
        // A failed lookup yields empty text and no trace, and resolveInterpolated then stops at
        // this part.
        if (!resolved.result.isSuccess()) return ResolvedInterpolationPart(
            text = "",
            result = resolved.result,
        )

        // The part's result comes from rendering, so a render failure is also reported through
        // this part.
        val rendered = renderInterpolation(resolved.value, context, source)
        return ResolvedInterpolationPart(
            text = rendered.value,
            result = rendered.result,
            trace = TemplatePartTrace.ExpressionTemplatePartTrace(
                interpolatedExpression = ResolvedExpressionTrace(
                    source = source,
                    value = resolved.value,
                ),
                resolvedText = rendered.value,
            ),
        )
    }

    private fun resolveLookup(
        node: N,
        context: ResolutionContext,
        source: InterpolationSource,
    ): ResolvedValue<N> {
        // A failed lookup keeps the original node so the tree stays complete, and it attaches a
        // value failure at this pointer.
        return when (val result = resolver.resolve(source.raw)) {
            is LookupResult.Success -> ResolvedValue(value = result.value)
            is LookupResult.Failure -> ResolvedValue(
                value = node,
                result = results.valueFailure(
                    detail = result.message,
                    breadcrumb = context.pointerPath,
                    location = context.toSourceLocation(source.valueOffset),
                ),
            )
        }
    }

    private fun renderInterpolation(
        node: N,
        context: ResolutionContext,
        source: InterpolationSource,
    ): ResolvedValue<String> {
        return try {
            // String nodes are used as their text, and any other node falls back to the resolver's
            // description. Any exception becomes an interpolation failure with empty text, using a
            // default message when the exception has none.
            ResolvedValue(value = nodeAccessor.stringValue(node) ?: resolver.describe(node))
        } catch (e: Throwable) {
            ResolvedValue(
                value = "",
                result = results.interpolationFailure(
                    detail = e.message ?: "Could not render template value for interpolation",
                    breadcrumb = context.pointerPath,
                    location = context.toSourceLocation(source.valueOffset),
                ),
            )
        }
    }

    private fun collectResults(
        context: ResolutionContext,
        failure: TemplateResult.Failure,
    ): Result {
        // Each parse diagnostic becomes one failure at the same pointer, and its own range is
        // mapped to a source location.
        return Result.fromResults(
            failure.diagnostics.map { diagnostic ->
                results.parseFailure(
                    detail = diagnostic.message,
                    breadcrumb = context.pointerPath,
                    location = context.toSourceLocation(diagnostic.range),
                )
            }
        )
    }
}
