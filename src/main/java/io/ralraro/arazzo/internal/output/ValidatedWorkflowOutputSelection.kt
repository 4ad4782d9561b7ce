/*
 * Holds a checked workflow output selection together with the key path and typed segments derived
 * from it.
 */
package io.ralraro.arazzo.internal.output

import io.ralraro.arazzo.internal.dto.WorkflowOutputSelection
import io.ralraro.arazzo.internal.expression.PathSegment2

internal data class ValidatedWorkflowOutputSelection(
    val keyPath: String,
    val pathSegments: List<PathSegment2>,
    val selection: WorkflowOutputSelection
) {
    /**
     * True only for $response.body with an empty path, which selects the whole response body.
     */
    val isWholeBody: Boolean
        get() = selection.root == RESPONSE_BODY_ROOT && selection.path.isEmpty()

    private companion object {
        const val RESPONSE_BODY_ROOT = "\$response.body"
    }
}
