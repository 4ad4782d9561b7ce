/*
 * A step index within a workflow; the step count itself marks the end.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.workflow.WorkflowReference

data class WorkflowPosition(val reference: WorkflowReference, val index: Int)
