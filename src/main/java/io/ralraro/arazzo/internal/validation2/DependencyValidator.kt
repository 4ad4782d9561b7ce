/*
 * Checks workflow references by building their dependency graph, collecting recursion failures and
 * folding them into one Result.
 */
@file:JvmName("DependencyValidator")

package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.core.Result

fun validateSteps(steps: Set<WorkflowReference>): Result {
    val graph = DependencyGraph(steps)
    val failures = RecursionValidator(graph).collectFailures()
    return Result.fromResults(failures)
}
