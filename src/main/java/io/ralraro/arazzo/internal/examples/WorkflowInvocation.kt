/*
 * Records which workflow a step invokes and the input values passed to it.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.core.value.Value

data class WorkflowInvocation(val target: WorkflowReference, val inputs: Map<String, Value>)
