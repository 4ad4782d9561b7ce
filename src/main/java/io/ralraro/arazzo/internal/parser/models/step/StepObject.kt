/*
 * What every parsed Arazzo step offers: its declared fields, the "x-" extensions kept beside them,
 * and the resolve* functions that turn its criteria, actions and parameters (inline or referenced
 * in the document's components) into the workflow model. A step that names a workflowId is read
 * as a WorkflowStepObject, one with an action as an AsyncApiStepObject, and any other operation step
 * as an OpenApiStepObject.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.HasExtensions
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.workflow.OnFailureAction
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.SuccessAction
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.core.pattern.ContractException

@JsonDeserialize(using = StepObject.Reader::class)
sealed interface StepObject : HasExtensions {
    val stepId: String
    val description: String?
    val timeout: Long?
    val dependsOn: List<String>?
    val parameters: List<RefOrValue<ParameterObject>>?
    val successCriteria: List<CriterionObject>?
    val onSuccess: List<RefOrValue<SuccessActionObject>>?
    val onFailure: List<RefOrValue<FailureActionObject>>?
    val outputs: Map<String, OutputValue>?

    // The source description the step's operation or workflow comes from, when it names one.
    fun resolveSourceApiName(): String?

    fun resolveCriteria(arazzo: ArazzoObject): List<SuccessCriterion> = successCriteria.orEmpty().map { it.toSuccessCriterion() }

    fun resolveSuccessActions(arazzo: ArazzoObject): List<SuccessAction> =
        onSuccess.orEmpty().map { it.resolveIn(arazzo.components).toAction() }

    fun resolveFailureActions(arazzo: ArazzoObject): List<OnFailureAction> =
        onFailure.orEmpty().map { it.resolveIn(arazzo.components).toAction() }

    // A parameter without "in" is a variable of the step's operation.
    fun resolveParameters(arazzo: ArazzoObject): List<Parameter2> =
        parameters.orEmpty().map { it.resolveIn(arazzo.components).toParameter("variable") }

    class Reader : JsonDeserializer<StepObject>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): StepObject {
            val node: JsonNode = p.codec.readTree(p)
            val type = when {
                node.has("workflowId") -> WorkflowStepObject::class.java
                node.has("graphqlOperation") -> GraphQLStepObject::class.java
                node.has("rpcMethod") -> GrpcStepObject::class.java
                // Only AsyncAPI steps say whether they send or receive.
                node.has("action") -> AsyncApiStepObject::class.java
                node.has("operationId") || node.has("operationPath") -> OpenApiStepObject::class.java
                else -> throw ContractException("Step ${node.path("stepId").asText()} names no workflowId, operationId, operationPath, graphqlOperation or rpcMethod")
            }
            return ctxt.readTreeAsValue(node, type)
        }
    }
}
