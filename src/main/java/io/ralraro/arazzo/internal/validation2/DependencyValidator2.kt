/*
 * Checks the dependsOn references of Arazzo workflows and steps against identifiers gathered once
 * at construction, and reports each unresolved or malformed reference as a Failure. The secondary
 * constructor collects workflow ids and source description names from the converted document, and
 * each resolved workflow's step ids from the resolver. The primary constructor takes these sets
 * directly. validateWorkflow and validateStep sort each reference into a plain id or a $-prefixed
 * expression, pass expressions to the matching check method, and combine the non-null failures
 * through collectFailures.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import io.ralraro.core.Result

/**
 * The lookup sets are fixed at construction, so workflows or steps added afterwards are not seen
 * by any check.
 */
internal class DependencyValidator2(
    private val workflowIds: Set<String>,
    private val sourceDescriptionNames: Set<String>,
    private val workflowStepIds: Map<String, Set<String>>,
) {
    /**
     * Step ids are keyed by workflowId; if two resolved workflows share an id, associate keeps the
     * steps of the last one.
     */
    constructor(arazzo: ArazzoConverter, resolver: WorkflowResolver) : this(
        arazzo.arazzoObject.workflows.map { it.workflowId }.toSet(),
        arazzo.arazzoObject.sourceDescriptions.map { it.name }.toSet(),
        resolver.steps.associate { workflow ->
            workflow.workflowId to workflow.steps.map { it.stepId }.toSet()
        }
    )

    /**
     * Plain references must be workflow ids of this document, while $-references must have exactly
     * the two-segment $sourceDescriptions form.
     */
    fun validateWorkflow(workflow: Workflow): Result {
        return workflow.dependsOn.collectFailures { value ->
            when {
                // A reference without the $ prefix is treated as a workflowId in this same
                // document.
                !value.value.startsWith("$") && value.value in workflowIds -> null
                !value.value.startsWith("$") -> workflowFailure(
                    workflow.workflowId,
                    value.index.toString(),
                    """
                    Workflow dependsOn reference "${value.value}" not found.
                    Add workflow "${value.value}" or fix typo.
                    """.trimIndent()
                )

                // For example, "$sourceDescriptions.pets.listPets" matches with groups pets and
                // listPets; a third dotted segment fails the pattern and reaches the else branch.
                workflowSourcePattern.matches(value.value) -> checkWorkflowSourceDescriptionDependency(workflow, value)
                else -> workflowFailure(
                    workflow.workflowId,
                    value.index.toString(),
                    """
                    Invalid workflow dependsOn reference "${value.value}".
                    Expected one of:
                    - direct workflowId for current document
                    - ${'$'}sourceDescriptions.<name>.<workflowId> for workflow in another Arazzo document
                    """.trimIndent()
                )
            }
        }
    }

    fun validateStep(workflow: Workflow, step: Step2): Result {
        // A workflow with no entry in workflowStepIds gets an empty set, so every plain step
        // reference in it fails.
        val availableStepIds = workflowStepIds[workflow.workflowId].orEmpty()
        // A null dependsOn is treated as an empty list and produces no failures.
        return step.dependsOn.orEmpty().collectFailures { value ->
            when {
                !value.value.startsWith("$") -> if (value.value in availableStepIds) {
                    null
                } else {
                    stepFailure(
                        step,
                        value.index.toString(),
                        """
                        Step dependsOn reference "${value.value}" not found in workflow "${workflow.workflowId}".
                        Expected stepId from current workflow.
                        """.trimIndent()
                    )
                }

                // The two patterns start with different prefixes, so at most one matches. For
                // example, "$workflows.checkout.steps.pay" goes to checkStepWorkflowDependency
                // with groups checkout and pay.
                stepWorkflowPattern.matches(value.value) -> checkStepWorkflowDependency(step, value)
                stepSourcePattern.matches(value.value) -> checkStepSourceDescriptionDependency(step, value)
                else -> stepFailure(
                    step,
                    value.index.toString(),
                    """
                    Invalid step dependsOn reference "${value.value}".
                    Expected one of:
                    - direct stepId for current workflow
                    - ${'$'}workflows.<workflowId>.steps.<stepId>
                    - ${'$'}sourceDescriptions.<name>.<workflowId>.steps.<stepId>
                    """.trimIndent()
                )
            }
        }
    }

    private fun checkStepWorkflowDependency(
        step: Step2,
        value: IndexedValue<String>
    ): Result? {
        // The caller has already matched this same pattern, so a non-null match is expected here;
        // the elvis return handles the nullable type.
        val match = stepWorkflowPattern.matchEntire(value.value)
            ?: return stepFailure(step, value.index.toString(), "Invalid step dependsOn reference format.")
        val referencedWorkflowId = match.groupValues[1]
        val referencedStepId = match.groupValues[2]

        // A missing workflow and a missing step are reported separately, so the message names
        // which part of the reference is absent.
        if (referencedWorkflowId !in workflowStepIds) {
            return stepFailure(
                step,
                value.index.toString(),
                """
                Step dependsOn workflow "$referencedWorkflowId" not found for reference "${value.value}".
                """.trimIndent()
            )
        }

        val workflowSteps = workflowStepIds[referencedWorkflowId].orEmpty()
        if (referencedStepId !in workflowSteps) {
            return stepFailure(
                step,
                value.index.toString(),
                """
                Step dependsOn step "$referencedStepId" not found in workflow "$referencedWorkflowId" for reference "${value.value}".
                """.trimIndent()
            )
        }
        return null
    }

    private fun checkStepSourceDescriptionDependency(
        step: Step2,
        value: IndexedValue<String>
    ): Result? {
        // Only the source name in group 1 is verified; the workflowId and stepId groups are not
        // looked up here.
        val match = stepSourcePattern.matchEntire(value.value)
            ?: return stepFailure(step, value.index.toString(), "Invalid step dependsOn reference format.")
        val sourceName = match.groupValues[1]

        // The message lists the known source names sorted, so the output does not depend on set
        // iteration order.
        if (sourceName !in sourceDescriptionNames) {
            return stepFailure(
                step,
                value.index.toString(),
                """
                Step dependsOn sourceDescription "$sourceName" not found for reference "${value.value}".
                Available sourceDescriptions: ${sourceDescriptionNames.sorted().joinToString(", ")}
                """.trimIndent()
            )
        }
        return null
    }

    private fun checkWorkflowSourceDescriptionDependency(
        workflow: Workflow,
        value: IndexedValue<String>
    ): Result? {
        val match = workflowSourcePattern.matchEntire(value.value)
            ?: return workflowFailure(
                workflow.workflowId,
                value.index.toString(),
                "Invalid workflow dependsOn reference format."
            )
        // Only the source name is checked; the workflowId in group 2 is not looked up.
        val sourceName = match.groupValues[1]

        if (sourceName !in sourceDescriptionNames) {
            return workflowFailure(
                workflow.workflowId,
                value.index.toString(),
                """
                Workflow dependsOn sourceDescription "$sourceName" not found for reference "${value.value}".
                Available sourceDescriptions: ${sourceDescriptionNames.sorted().joinToString(", ")}
                """.trimIndent()
            )
        }
        return null
    }

    /**
     * The index is the reference's position in the dependsOn list and is passed as text so it
     * forms its own breadcrumb; crumbs are attached from the index outward to the WORKFLOW label.
     */
    private fun workflowFailure(workflowId: String, index: String, message: String): Result {
        return Result.Failure(message)
            .breadCrumb(index)
            .breadCrumb("DEPENDS-ON")
            .breadCrumb(workflowId)
            .breadCrumb("WORKFLOW")
    }

    /**
     * This mirrors workflowFailure but keys the path by stepId and the STEP label, without the
     * owning workflowId.
     */
    private fun stepFailure(step: Step2, index: String, message: String): Result {
        return Result.Failure(message)
            .breadCrumb(index)
            .breadCrumb("DEPENDS-ON")
            .breadCrumb(step.stepId)
            .breadCrumb("STEP")
    }

    // Runs the checker on every indexed reference and combines the failures it reports.
    private fun List<String>.collectFailures(checker: (IndexedValue<String>) -> Result?): Result {
        // withIndex keeps each reference's position so failures can name it; checkers return null
        // for valid entries, which mapNotNull drops.
        return Result.fromResults(this.withIndex().mapNotNull(checker))
    }

    companion object {
        /**
         * Each [^.]+ group matches one dot-free segment and the anchors forbid extra text, so a
         * reference such as $sourceDescriptions.a.b.c fails this pattern.
         */
        private val workflowSourcePattern = Regex("""^\${'$'}sourceDescriptions\.([^.]+)\.([^.]+)$""")
        private val stepWorkflowPattern = Regex("""^\${'$'}workflows\.([^.]+)\.steps\.([^.]+)$""")
        private val stepSourcePattern = Regex("""^\${'$'}sourceDescriptions\.([^.]+)\.([^.]+)\.steps\.([^.]+)$""")
    }
}
