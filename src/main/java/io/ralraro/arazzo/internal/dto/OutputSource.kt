/*
 * One output a workflow step can expose, for choosing workflow outputs: the step, the kind of its
 * source description, the runtime expression that reads it ($response.body, $message.header, ...),
 * sample values of it, a description (such as the response status and content type), and whether
 * it is best edited as text.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class OutputSource(
    @JsonProperty("stepId") val stepId: String,
    @JsonProperty("type") val type: String,
    @JsonProperty("name") val name: String,
    @JsonProperty("values") val values: List<Any?>,
    @JsonProperty("description") val description: String? = null,
    @JsonProperty("preferTextEditor") val preferTextEditor: Boolean = false,
)
