/*
 * Works out, for each step of a workflow, which of its declared outputs are read by later steps.
 * For every step it gathers the values that can carry runtime expressions: parameters, request
 * payloads and replacements, async correlation ids, GraphQL extensions and the step's own output
 * expressions. It then walks nested arrays and maps, parses the embedded expressions and keeps the
 * operands shaped like steps.<id>.outputs.<path>. Each reference is matched to an output name of
 * the earlier step and recorded in a per-index set, which is finally reported keyed by stepId. The
 * sets live in a field, so repeated calls add into the same deduplicating state.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion.expression.ExpressionNode
import io.ralraro.arazzo.internal.criterion.expression.RuntimeOperandPath
import io.ralraro.arazzo.internal.criterion.parser.ExpressionParser
import io.ralraro.arazzo.internal.expression.embedded.references
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionSelector
import io.ralraro.arazzo.internal.parser.models.ReplacementElement
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.parser.models.step.rpc.grpc.GrpcStreamingRequestBodyObject
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowStep

internal class StepOutputResolver(
    private val workflow: Workflow
) {
    /**
     * Grouping by stepId keeps steps that share an id together as a multi-entry list, and
     * recordOutputUse ignores such ambiguous ids.
     */
    private val stepIndexesById = workflow.steps
        .withIndex()
        .groupBy { it.value.stepId }

    /**
     * Keyed by step index rather than id so steps sharing an id keep separate sets; the linked set
     * keeps first-use order and drops repeated references.
     */
    private val usedOutputsByStep = workflow.steps.indices.associateWith { linkedSetOf<String>() }

    fun getUsedOutputsByStep(): Map<String, Set<String>> {
        workflow.steps.forEachIndexed { currentIndex, step ->
            collectOutputExpressions(step)
                .asSequence()
                .flatMap(::findReferences)
                .mapNotNull(::toStepOutputReference)
                .forEach { reference ->
                    recordOutputUse(reference, currentIndex)
                }
        }

        // Steps whose outputs are never referenced map to an empty set; if two steps share a
        // stepId, toMap keeps the later step's entry.
        return workflow.steps.mapIndexed { index, step ->
            step.stepId to usedOutputsByStep.getValue(index).toSet()
        }.toMap()
    }

    // Only references to a uniquely identified, earlier step are recorded.
    private fun recordOutputUse(reference: StepOutputReference, currentIndex: Int) {
        // singleOrNull yields null when an id is declared more than once, and the elvis also
        // returns when no step has that id.
        val indexedStep = stepIndexesById[reference.stepId]?.singleOrNull() ?: return
        // References to the current step or to a later step are skipped, so a step reading its own
        // outputs does not mark them used.
        if (indexedStep.index >= currentIndex) return

        val resolvedOutput = reference.matchOutput(indexedStep.value.outputs.keys) ?: return
        usedOutputsByStep.getValue(indexedStep.index).add(resolvedOutput)
    }

    private fun collectOutputExpressions(step: Step2): List<ArazzoValue> {
        return buildList {
            addAll(collectRequestValues(step))

            // Output expressions are scanned too, so an output built from an earlier step's output
            // marks that output used; outputs whose asArazzoExpression throws are skipped by
            // runCatching.
            step.outputs.values.forEach { output ->
                runCatching { output.asArazzoExpression().expression }.getOrNull()?.let { expression ->
                    add(ArazzoValue.StringValue(expression))
                }
            }
        }
    }

    private fun collectRequestValues(step: Step2): List<ArazzoValue> {
        return buildList {
            addAll(step.parameters.map { parameter -> parameter.value.toArazzoValue() })

            when (step) {
                is WorkflowStep -> Unit
                is HttpStep -> step.requestBody?.let { body ->
                    addAll(collectPayloadValues(body.payload, body.replacements))
                }
                is AsyncStep -> {
                    step.requestBody?.let { body ->
                        addAll(collectPayloadValues(body.payload, body.replacements))
                    }
                    // The correlation id is only collected for Receive actions.
                    if (step.action == StepObjectAction.Receive) {
                        step.correlationId?.let { correlationId ->
                            add(correlationId)
                        }
                    }
                }
                is GrpcStep -> when (val requestBody = step.requestBody) {
                    is RpcRequestBody.Single -> (requestBody.body as? RequestBodyObject)?.let { body ->
                        addAll(collectPayloadValues(body.payload, body.replacements))
                    }
                    is RpcRequestBody.Stream -> requestBody.messages
                        .filterIsInstance<GrpcStreamingRequestBodyObject>()
                        .forEach { message ->
                            addAll(collectPayloadValues(message.payload, message.replacements))
                        }
                    null -> Unit
                }
                is GraphQLStep -> {
                    step.graphqlOperation.requestExtensions?.values?.let(::addAll)
                    step.graphqlOperation.extensionsSelector?.let { selector ->
                        add(ArazzoValue.StringValue(selector.context.expression))
                    }
                }
            }
        }
    }

    private fun collectPayloadValues(
        payload: ArazzoValue?,
        replacements: List<ReplacementElement>?
    ): List<ArazzoValue> {
        return buildList {
            payload?.let(::add)
            // Null replacements count as none; each replacement value is converted the same way as
            // parameter values.
            replacements.orEmpty().forEach { replacement ->
                add(replacement.value.toArazzoValue())
            }
        }
    }

    private fun toStepOutputReference(operand: RuntimeOperandPath): StepOutputReference? {
        // Requires an id, the literal outputs and at least one path segment. For example,
        // steps.login.outputs.token gives stepId login and outputPath [token], while
        // steps.login.outputs alone is rejected.
        if (operand.root != "steps" || operand.segments.size < 3 || operand.segments[1] != "outputs") return null
        return StepOutputReference(
            stepId = operand.segments[0],
            outputPath = operand.segments.drop(2)
        )
    }

    private fun io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue.toArazzoValue(): ArazzoValue {
        return when (this) {
            is io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue.LiteralOrExpression -> value
            is ExpressionSelector -> ArazzoValue.StringValue(context.expression)
        }
    }

    /**
     * Recurses through array items and map values. Strings are scanned with references for
     * embedded expressions, each of which is parsed. Any other value kind yields no references.
     */
    private fun findReferences(value: ArazzoValue): Sequence<RuntimeOperandPath> {
        return when (value) {
            is ArazzoValue.AnythingArrayValue -> value.value.asSequence().flatMap { nestedValue -> findReferences(nestedValue) }
            is ArazzoValue.AnythingMapValue -> value.value.values.asSequence().flatMap { nestedValue -> findReferences(nestedValue) }
            is ArazzoValue.StringValue -> references(value.value).flatMap { expression -> parseReferences(expression) }
            else -> emptySequence()
        }
    }

    private fun parseReferences(text: String): Sequence<RuntimeOperandPath> {
        // Text that fails to parse contributes no references instead of raising an error.
        return when (val result = ExpressionParser.parse(text)) {
            is CriterionResult.Failure -> emptySequence()
            is CriterionResult.Success -> collectExpressionReferences(result.value)
        }
    }

    /**
     * Gathers every operand leaf of the tree, left subtree before right, so expressions joined by
     * And or Or report all the paths they read.
     */
    companion object {
    fun collectExpressionReferences(node: ExpressionNode): Sequence<RuntimeOperandPath> {
        return when (node) {
            is ExpressionNode.VariableNode -> sequenceOf(node.operand)
            is ExpressionNode.GroupNode -> collectExpressionReferences(node.inner)
            is ExpressionNode.MemberNode -> collectExpressionReferences(node.target)
            is ExpressionNode.IndexNode -> collectExpressionReferences(node.target)
            is ExpressionNode.LogicalNode -> collectExpressionReferences(node.left) + collectExpressionReferences(node.right)
            is ExpressionNode.ComparisonNode -> collectExpressionReferences(node.left) + collectExpressionReferences(node.right)
            is ExpressionNode.LiteralNode -> emptySequence()
        }
    }
    }

    private data class StepOutputReference(
        val stepId: String,
        val outputPath: List<String>
    ) {
        // Picks the longest output name whose dot-separated segments prefix the referenced path.
        fun matchOutput(outputNames: Set<String>): String? {
            // For example, with outputs user and user.id and the path [user, id, extra], both
            // names match as prefixes and user.id wins as the longer one. A path [username]
            // matches neither, because segments are compared whole. When two names tie on length,
            // maxByOrNull keeps the first.
            return outputNames.filter { outputName ->
                val outputSegments = outputName.split(".")
                outputPath.size >= outputSegments.size && outputPath.take(outputSegments.size) == outputSegments
            }.maxByOrNull { outputName -> outputName.length }
        }
    }
}
