/*
 * Builds the text of a Mermaid flowchart for a set of workflows and colours its edges from
 * recorded test results. The render function calls renderDocument, which walks the
 * dependency-sorted workflows, then each workflow's steps, then each step's success and failure
 * actions, emitting node and edge lines in that nested order. Every edge line adds exactly one
 * entry to highlights at the moment it is produced, so entry N lines up with Mermaid's Nth link
 * and can be styled by index once the whole document has been built. Edge styles come from the
 * latest matching ArazzoTestResultRecord: solid for the path taken, dotted otherwise, and red
 * where an input assertion did not hold.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.execution.ActionOutcome
import io.ralraro.arazzo.internal.execution.DependencySorter
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.workflow.Action
import io.ralraro.arazzo.internal.workflow.ActionType
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.OnFailureAction
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.SuccessAction
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.reporter.model.TestResult

/**
 * When workflowId is given it only filters records by specId; stepIndex values are used as a count
 * of leading stepResults records to skip.
 */
internal class MermaidGenerator(
    private val workflowId: String? = null,
    private val document: WorkflowResolver,
    private val stepResults: List<ArazzoTestResultRecord>,
    private val stepIndex: Map<Pair<String, String>, Int> = emptyMap(),
) {
    /**
     * Holds one style per emitted edge, in emission order; adding an edge without adding an entry
     * here would shift every later linkStyle onto the wrong link.
     */
    private val highlights = mutableListOf<OutputStyle>()

    /**
     * The document must be rendered before the highlights are read, which the order of appends
     * inside buildString guarantees.
     */
    fun render(direction: String = "TD"): String {
        return buildString {
            appendLine("flowchart $direction")
            appendLine("classDef workflowCallHighlight fill:#fff3cd,stroke:#9a6700,stroke-width:2px;")
            appendLine("Start((Start))".prependIndent())
            appendLine("End((End))".prependIndent())
            appendLine(renderDocument(document).prependIndent())
            appendLine("linkStyle default stroke:#571c87,stroke-width:2px;".prependIndent())
            // Only non-empty styles produce a line, but the index still counts the skipped
            // entries, so for example [NoStyle, red] yields "linkStyle 1 stroke:red;".
            appendLine(highlights.mapIndexedNotNull { index, style ->
                if (style.styles.isEmpty()) null
                else "linkStyle $index ${style.styles.joinToString(",", postfix = ";")}"
            }.joinToString("\n").prependIndent())
        }
    }

    /**
     * Workflows are drawn in dependency order, and first() throws when the resolver holds no
     * workflows.
     */
    private fun renderDocument(resolver: WorkflowResolver): String {
        val workflows = DependencySorter(resolver.steps).sortByDependencies()
        return buildString {
            appendLine("Start ==> ${workflows.first().toNodeId()}")
            //Note: start doesn't have step result
            highlights.add(OutputStyle.NoStyle)
            // The last workflow is paired with null, so its steps fall through to End.
            workflows.pairwise { workflow, next ->
                appendLine(workflow.renderWorkflowNode(next))
            }
        }
    }

    /**
     * Draws a workflow node, an unstyled edge to its first step, and then each step with the step
     * after it.
     */
    private fun Workflow.renderWorkflowNode(nextWorkflow: Workflow?): String {
        return buildString {
            // Inside the StringBuilder lambda, workflowId resolves to this workflow's own id, not
            // the constructor filter.
            appendLine("${this@renderWorkflowNode.toNodeId()}[\"${workflowId.escapeLabel()}\"]")
            appendLine("${this@renderWorkflowNode.toNodeId()} ==> ${this@renderWorkflowNode.steps.first().toNodeId(this@renderWorkflowNode)}")
            highlights.add(OutputStyle.NoStyle) //Note: workflow doesn't have step result
            steps.pairwise { step, next ->
                appendLine(step.renderStep(this@renderWorkflowNode, nextWorkflow, next))
            }
        }
    }

    /**
     * The step is drawn as a hexagon labelled with icons, its id and its condition, followed by
     * its onSuccess edges and then its onFailure edges.
     */
    private fun Step2.renderStep(workflow: Workflow, next: Workflow?, nextStep: Step2?): String {
        return buildString {
            // Criteria "a==1" and "b" give "(a==1) && (b)"; with no criteria, async receive and
            // send steps show their message condition, and every other step shows $Always.
            val nodeCondition = successCriteria.joinToString(" && ") { "(${it.condition})" }.ifEmpty {
                when {
                    this@renderStep is AsyncStep && this@renderStep.action == StepObjectAction.Receive -> "(\$MessageReceived)"
                    this@renderStep is AsyncStep && this@renderStep.action == StepObjectAction.Send -> "(\$MessageSent)"
                    else -> "(\$Always)"
                }
            }

            // More than one icon can apply, for example an HTTP step with a timeout shows both the
            // OpenAPI and hourglass icons.
            val stepType = listOf(
                "<span class=\"arazzo-icon-openapi\"></span>".takeIf { this@renderStep is HttpStep },
                "<span class=\"arazzo-icon-asyncapi\"></span>".takeIf { this@renderStep is AsyncStep },
                "<span class=\"arazzo-icon-graphql\"></span>".takeIf { this@renderStep is GraphQLStep },
                "<span class=\"arazzo-icon-protobuf\"></span>".takeIf { this@renderStep is GrpcStep },
                "<span class=\"arazzo-icon-arazzo\"></span>".takeIf { this@renderStep is WorkflowStep },
                "<span class=\"arazzo-icon-hourglass\"></span>".takeIf { this@renderStep.timeout != null },
            ).filterNotNull()

            val stepEntry = stepIndex[workflow.workflowId to stepId]

            appendLine("${this@renderStep.toNodeId(workflow)}{{\"${stepType.joinToString("")} $stepId\n${nodeCondition.escapeLabel()}\"}}")
            // A step is highlighted when it has an index entry, or when it is a workflow step
            // whose latest result succeeded.
            if (this@renderStep.isEntryStep(workflow, stepEntry)) appendLine("class ${this@renderStep.toNodeId(workflow)} workflowCallHighlight")

            // With success actions, the onSuccess edge targets the first action node, and each
            // action falls through to the next one on False.
            if (onSuccess.isNotEmpty()) {
                appendLine(this@renderStep.renderResultEdge(workflow, "onSuccess", this@renderStep.onSuccess.first().toNodeId(workflow, this@renderStep), TestResult.Success))
                this@renderStep.onSuccess.pairwise { action, nextAction ->
                    appendLine(action.renderStepAction(workflow, next, this@renderStep, nextStep, nextAction))
                }
            } else {
                // Without success actions, success continues to the next step, else the next
                // workflow, else End.
                val fallbackNode = nextStep?.toNodeId(workflow) ?: next?.toNodeId() ?: "End"
                // A workflow call whose next step shows up later in the records is always drawn
                // solid and left unstyled, whatever its own result was.
                if (this@renderStep.hasLaterResult(workflow, nextStep, stepEntry)) {
                    highlights.add(OutputStyle.NoStyle)
                    appendLine("${this@renderStep.toNodeId(workflow)} == onSuccess ==> $fallbackNode")
                } else appendLine(this@renderStep.renderResultEdge(workflow, "onSuccess", fallbackNode, TestResult.Success))
            }

            // Without failure actions, failure always leads to End rather than to the next step.
            if (onFailure.isNotEmpty()) {
                appendLine(this@renderStep.renderResultEdge(workflow, "onFailure", this@renderStep.onFailure.first().toNodeId(workflow, this@renderStep), TestResult.Failed))
                this@renderStep.onFailure.pairwise { action, nextAction ->
                    appendLine(action.renderStepAction(workflow, next, this@renderStep, nextStep, nextAction))
                }
            } else appendLine(this@renderStep.renderResultEdge(workflow, "onFailure", "End", TestResult.Failed))
        }
    }

    /**
     * Draws an action as a diamond with a True edge for its transition and a False edge to
     * whatever is evaluated after it.
     */
    private fun Action.renderStepAction(workflow: Workflow, next: Workflow?, step: Step2, nextStep: Step2?, nextAction: Action?): String {
        return buildString {
            // A retry action named r with limit 3 is labelled "r && retries < 3"; other failure
            // actions get a trailing space.
            val actionName = when(this@renderStepAction) {
                is OnFailureAction -> name + " ${if (type == ActionType.RETRY) "&& retries < $retryLimit" else ""}"
                is SuccessAction -> name
            }

            appendLine("""${this@renderStepAction.toNodeId(workflow, step)}{"${actionName.escapeLabel()}"}""")
            when (type) {
                // A workflow target is used directly; otherwise a step target is looked up across
                // all workflows, and with neither the edge goes to End.
                ActionType.GOTO -> {
                    val targetNodeId =
                        this@renderStepAction.workflowId?.toNodeId() ?: this@renderStepAction.stepId?.let { findStepNodeId(it) } ?: "End"
                    appendLine(
                        renderActionEdge(this@renderStepAction, workflow, step, "True", targetNodeId, ActionType.GOTO)
                    )
                }

                // Ending the workflow continues to the next workflow in dependency order, or to
                // End.
                ActionType.END -> {
                    val targetNodeId = next?.toNodeId() ?: "End"
                    appendLine(
                        renderActionEdge(this@renderStepAction, workflow, step, "True", targetNodeId, ActionType.END)
                    )
                }

                ActionType.RETRY -> {
                    // Only failure actions carry retry data, so this cast throws if a success
                    // action has type RETRY.
                    val retryAction = this@renderStepAction as OnFailureAction
                    val targetNodeId =
                        retryAction.workflowId?.toNodeId() ?: retryAction.stepId?.let { findStepNodeId(it) }
                    if (targetNodeId != null) appendLine(
                        renderActionEdge(this@renderStepAction, workflow, step, "True", targetNodeId, ActionType.RETRY)
                    )

                    // The Retry edge always loops back to the step itself, even when no True
                    // target exists.
                    appendLine(
                        renderActionEdge(this@renderStepAction, workflow, step, "Retry", step.toNodeId(workflow), ActionType.RETRY)
                    )
                }
            }

            // A failed failure action chain ends the run, while success actions fall through to
            // the next action, step, workflow and then End.
            if (this@renderStepAction is OnFailureAction) {
                val falseTarget = nextAction?.toNodeId(workflow, step) ?: "End"
                appendLine(renderActionEdge(this@renderStepAction, workflow, step, "False", falseTarget))
            } else {
                val falseTarget = nextAction?.toNodeId(workflow, step) ?: nextStep?.toNodeId(workflow) ?: next?.toNodeId() ?: "End"
                appendLine(renderActionEdge(this@renderStepAction, workflow, step, "False", falseTarget))
            }
        }
    }

    /**
     * Continue never matches, so a continue outcome leaves every True and Retry edge dotted.
     */
    private fun StepOutcome.isTransitionOf(type: ActionType): Boolean = when (this) {
        is StepOutcome.Continue -> false
        is StepOutcome.Goto -> type == ActionType.GOTO
        is StepOutcome.End -> type == ActionType.END
        is StepOutcome.Retry -> type == ActionType.RETRY
    }

    private fun Step2.isEntryStep(workflow: Workflow, stepIndex: Int?): Boolean {
        if (stepIndex != null) return true
        if (this !is WorkflowStep) return false
        return findLastResult(workflow.workflowId, this.stepId)?.testResult == TestResult.Success
    }

    /**
     * Only workflow steps with an index entry and a following step can qualify; the search skips
     * the first stepIndex records, so an index of 3 ignores records 0 to 2.
     */
    private fun Step2.hasLaterResult(workflow: Workflow, nextStep: Step2?, stepIndex: Int?): Boolean {
        if (this !is WorkflowStep) return false
        if (stepIndex == null || nextStep == null) return false
        return stepResults.drop(stepIndex).any {
            it.workflow == workflow.workflowId && it.step == nextStep.stepId
        }
    }

    /**
     * The newest record wins, because the list is searched from the end; records made only for
     * input assertions are ignored.
     */
    private fun findLastResult(workflow: String, step: String): ArazzoTestResultRecord?
        = stepResults.asReversed().find { (workflowId == null || it.specId == workflowId) && it.workflow == workflow && it.step == step && !it.isForInputAssert }

    /**
     * Draws a solid edge when the latest result equals expected, for example onFailure on a failed
     * step, and a dotted edge otherwise; with no record it is always dotted.
     */
    private fun Step2.renderResultEdge(workflow: Workflow, label: String, targetId: String, expected: TestResult): String {
        val lastResult = findLastResult(workflow.workflowId, this.stepId)
        // Only an assertion for this step with no action name applies; anything else, including a
        // missing expectation, counts as PASS.
        val output = lastResult?.inputContext?.inputAssertFor(workflow.workflowId)?.let { assert ->
            val check = assert.expectation
            if (assert.stepId == this.stepId && assert.actionId == null) check else ActionOutcome.PASS
        } ?: ActionOutcome.PASS
        when {
            // Red marks the taken edge when the recorded result fails the assertion.
            lastResult?.testResult == expected && output.verify(lastResult.result, null).isSuccess().not() -> highlights.add(OutputStyle.Style(setOf("stroke:red")))
            else -> highlights.add(OutputStyle.NoStyle)
        }

        val style = if (lastResult?.testResult == expected) "== $label ==>" else "-. $label .->"
        return "${this@renderResultEdge.toNodeId(workflow)} $style $targetId"
    }

    /**
     * The latest action result with the same action name decides whether the edge was taken.
     */
    private fun renderActionEdge(action: Action, workflow: Workflow, step: Step2, label: String, targetId: String, actionType: ActionType? = null): String {
        val lastResult = findLastResult(workflow.workflowId, step.stepId)
        val actionResult = lastResult?.actionResults?.asReversed()?.find { it.action.name == action.name }
        val instruction = actionResult?.instruction
        // False edges (no actionType) count as taken only when no instruction was recorded and the
        // action result is marked checked, while True and Retry edges need an instruction of the
        // matching type.
        val isChecked = when {
            instruction == null && actionType == null -> actionResult?.checked ?: false
            instruction != null && actionType != null -> instruction.isTransitionOf(actionType)
            else -> false
        }

        val assert = lastResult?.inputContext?.inputAssertFor(workflow.workflowId)
        // An expectation applies only when the assertion names both this step and this action.
        val expectation = assert?.let { assert ->
            val check = assert.expectation
            check?.takeIf { assert.stepId == step.stepId && assert.actionId == action.name }
        }
        when {
            // Red needs the edge to be taken and the recorded instruction to fail the expectation.
            isChecked && expectation != null && expectation.verify(instruction, null).isSuccess().not() -> highlights.add(OutputStyle.Style(setOf("stroke:red")))
            else -> highlights.add(OutputStyle.NoStyle)
        }

        val style = if (isChecked) "== $label ==> " else "-. $label .->"
        return "${action.toNodeId(workflow, step)} $style $targetId"
    }

    private fun Workflow.toNodeId(): String = workflowId.toNodeId()
    private fun Step2.toNodeId(workflow: Workflow): String = "${workflow.workflowId}_$stepId".toNodeId()
    private fun Action.toNodeId(workflow: Workflow, step: Step2): String = "${workflow.workflowId}_${step.stepId}_$name".toNodeId()

    /**
     * Backslashes must be doubled before quotes are escaped, so a"b becomes a\"b and not a\\"b.
     */
    private fun String.escapeLabel(): String = this
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")

    /**
     * Duplicate step ids resolve to the first workflow containing them, and an unknown id throws
     * NoSuchElementException.
     */
    private fun findStepNodeId(stepId: String): String = document.steps
        .first { workflow -> workflow.steps.any { it.stepId == stepId } }
        .steps.first { it.stepId == stepId }
        .toNodeId(findWorkflowByStep(stepId))

    private fun findWorkflowByStep(stepId: String): Workflow
        = document.steps.first { workflow -> workflow.steps.any { it.stepId == stepId } }

    // Pairs each element with the one after it; the last element is paired with null.
    private fun <T, U> List<U>.pairwise(transform: (U, U?) -> T): List<T> = this
        .zip(drop(1) + null, transform)

    // Hex-encodes the text so that it can be used as a Mermaid node id.
    private fun String.toNodeId(): String = "id_" + toByteArray().joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * The companion uses the same hex encoding as the private helpers, so ids built outside this
     * class, such as idOfPair(workflow, step), match the nodes drawn here.
     */
    companion object {
        fun idOf(text: String): String = encodeId(text)
        fun idOfPair(first: String, second: String): String = encodeId("${first}_$second")
        fun idOfTriple(first: String, second: String, third: String): String = encodeId("${first}_${second}_$third")

        private fun encodeId(text: String): String = "id_" + text.toByteArray().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
