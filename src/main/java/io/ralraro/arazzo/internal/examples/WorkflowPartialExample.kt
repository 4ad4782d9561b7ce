/*
 * Ties one batch of step examples to the workflow id it came from.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.workflow.Step2

data class WorkflowPartialExample(val workflowId: String, val partialExample: ExampleBatch<Step2>)
