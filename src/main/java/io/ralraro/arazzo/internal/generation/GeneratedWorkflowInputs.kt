/*
 * Holds generated workflow input values together with the JSON object pattern paired with them.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.value.JSONObjectValue

data class GeneratedWorkflowInputs(
    val value: JSONObjectValue,
    val pattern: JSONObjectPattern
)
