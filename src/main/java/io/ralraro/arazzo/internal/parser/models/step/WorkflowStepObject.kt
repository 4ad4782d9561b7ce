/*
 * Models an Arazzo step that runs another workflow, named by workflowId, instead of an operation,
 * as a Jackson-bound data class that implements StepObject. Jackson fills the declared properties
 * through the constructor and sends every other key to setExtension, which keeps it in the private
 * Extensions holder. On serialization, getExtensions writes those keys back flat beside the
 * declared properties. The companion's from builds a step from an in-memory WorkflowStep, wrapping
 * parameters and actions as inline RefOrValue values.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.workflow.WorkflowStep

/**
 * JsonDeserializer.None makes Jackson use its default bean deserialization for this class, even if
 * a supertype's annotation names another deserializer.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
data class WorkflowStepObject(
    @JsonProperty("stepId", required = true)
    override val stepId: String,

    @JsonProperty("description", required = false)
    override val description: String? = null,

    @JsonProperty("timeout", required = false)
    override val timeout: Long? = null,

    @JsonProperty("dependsOn", required = false)
    override val dependsOn: List<String>? = emptyList(),

    @JsonProperty("parameters", required = false)
    override val parameters: List<RefOrValue<ParameterObject>>? = null,

    @JsonProperty("requestBody", required = false)
    val requestBody: RequestBodyObject? = null,

    @JsonProperty("successCriteria", required = false)
    override val successCriteria: List<CriterionObject>? = null,

    @JsonProperty("onSuccess", required = false)
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,

    @JsonProperty("onFailure", required = false)
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,

    @JsonProperty("outputs", required = false)
    override val outputs: Map<String, OutputValue>? = null,

    @JsonProperty("workflowId", required = true)
    val workflowId: String,

    @JsonIgnore
    private val extensions: Extensions = Extensions()
) : StepObject {

    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        // Any key Jackson cannot match to a constructor property reaches this point, so unknown
        // fields are kept rather than rejected.
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        return extensions.getExtensions()
    }

    // Extracts the source description name from a "$sourceDescriptions.<name>.<workflow>" reference
    override fun resolveSourceApiName(): String? {
        // The name ends at the first dot, while the workflow part may itself contain dots:
        // "$sourceDescriptions.pay.a.b" yields "pay". A plain id such as "checkout" does not
        // match, so the result is null.
        return sourceDescRegex.matchEntire(workflowId)?.groupValues?.get(1)
    }

    companion object {
        /**
         * A raw string cannot escape a dollar sign, so ${'$'} inserts one, and the preceding
         * backslash makes the regex treat it as a literal rather than an end anchor.
         */
        private val sourceDescRegex = Regex("""^\${'$'}sourceDescriptions\.([^.]+)\.(.+)$""")

        internal fun from(
            step: WorkflowStep,
            skipDecisions: Boolean = false
        ): WorkflowStepObject {
            // requestBody is always null here, and with skipDecisions the three decision lists are
            // empty rather than null.
            return WorkflowStepObject(
                stepId = step.stepId,
                description = step.description,
                timeout = step.timeout,
                dependsOn = step.dependsOn,
                parameters = step.parameters.map {
                    // Each parameter becomes an inline value holding only its name and value; no
                    // reference is produced.
                    RefOrValue(
                        value = ParameterObject(name = it.name, value = it.value)
                    )
                },
                requestBody = null,
                successCriteria = if (skipDecisions) emptyList() else step.successCriteria.map { CriterionObject.from(it) },
                onSuccess = if (skipDecisions) emptyList() else step.onSuccess.map { RefOrValue(value = SuccessActionObject.from(it)) },
                onFailure = if (skipDecisions) emptyList() else step.onFailure.map { RefOrValue(value = FailureActionObject.from(it)) },
                outputs = step.outputs,
                workflowId = step.workflowId
            )
        }
    }

}
