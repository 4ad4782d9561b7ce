/*
 * Records one named workflow output as a step id, a root and a path of untyped elements.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class WorkflowOutputSelection(
    @JsonProperty("name")
    val name: String,

    @JsonProperty("stepId")
    val stepId: String,

    @JsonProperty("root")
    val root: String,

    @JsonProperty("path")
    val path: List<Any>,
)
