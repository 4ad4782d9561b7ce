/*
 * Picks, among the outputs a step offers, the ones chosen as workflow outputs for that step. A
 * selection is joined to the offered output with the same key path (both in canonical form, so
 * "response.body#/items/0" and "response.body.items[0]" meet); each offered output is taken once,
 * in the order of the selections.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.expression.normalize
import io.ralraro.arazzo.internal.output.ValidatedWorkflowOutputSelection

internal class MutationMerger {
    fun merge(stepId: String, selections: List<ValidatedWorkflowOutputSelection>, outputs: List<FlattenedOutput>): List<FlattenedOutput> {
        val byKeyPath = outputs.associateBy { it.keyPath.normalize() }
        return selections
            .filter { it.selection.stepId == stepId }
            .mapNotNull { byKeyPath[it.keyPath.normalize()] }
            .distinct()
    }
}
