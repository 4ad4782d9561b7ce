/*
 * What one workflow asks for as inputs: the input schema by step id (each step's own inputs as one
 * object) and the defaults some inputs have, by step id and input name.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class WorkflowInputSpec(
    val workflowId: String,
    val inputSchema: Map<String, Pattern>,
    val inputDefaults: Map<String, Map<String, Value>> = emptyMap(),
)
