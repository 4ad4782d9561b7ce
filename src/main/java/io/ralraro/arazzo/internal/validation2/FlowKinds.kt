/*
 * Shared kind labels, and a helper that removes duplicate workflows.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.workflow.Workflow
import java.nio.file.Path

const val WORKFLOW_KIND = "WORKFLOW"
const val STEP_KIND = "STEP"

fun distinctByPathKey(pairs: List<Pair<Path, Workflow>>): List<Workflow> {
    // Keeps the first workflow for each path and workflowId pair in input order, so the same id
    // under different paths is kept.
    val seen = HashSet<Pair<Path, String>>()
    return pairs.filter { seen.add(it.first to it.second.workflowId) }.map { it.second }
}
