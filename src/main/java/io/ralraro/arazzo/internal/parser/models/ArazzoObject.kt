/*
 * A parsed Arazzo document and its workflows, read from YAML or JSON by the file extension. read
 * checks the file against the Arazzo JSON schema first and throws the schema errors; readPartial
 * takes the text as it is (documents still being generated). validateSchema gives the schema
 * errors as a Result, one failure per error with the place in the document as its breadcrumb.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import io.ralraro.arazzo.internal.parser.ArazzoValidator
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.GraphQLStepObject
import io.ralraro.arazzo.internal.parser.models.step.GrpcStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.WorkflowStepObject
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.OnFailureAction
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.Feature
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.SuccessAction
import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.schemaToPattern
import io.ralraro.reporter.parsing.jacksonJsonMapper
import io.ralraro.reporter.parsing.jacksonYamlMapper
import io.swagger.v3.oas.models.media.Schema
import java.io.File

/**
 * Null fields are left out when writing, so a dumped document holds only the fields that were set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ArazzoObject(
    val arazzo: String,
    val info: InfoObject? = null,
    val sourceDescriptions: List<SourceDescriptionObject> = emptyList(),
    val workflows: List<WorkflowObject> = emptyList(),
    val components: ComponentsObject? = null,
) {
    // Replaces the workflow with the same workflowId in place, or appends it.
    fun updateElseAdd(workflow: WorkflowObject): ArazzoObject = copy(
        workflows = if (workflows.none { it.workflowId == workflow.workflowId }) workflows + workflow
        else workflows.map { if (it.workflowId == workflow.workflowId) workflow else it }
    )

    /**
     * The YAML mapper is always used, whatever format the document was read from.
     */
    fun dumpToYaml(): String = jacksonYamlMapper().writeValueAsString(this)

    companion object {
        fun read(file: File): ArazzoObject {
            // Validation runs before mapping, so a document with schema errors throws here and is
            // never turned into objects.
            validateSchema(file).throwOnFailure()
            return readPartial(file)
        }

        // The file name's extension picks the mapper. "json" in any case gives JSON; anything
        // else, including "yml" or no extension, gives YAML.
        fun readPartial(file: File): ArazzoObject = readPartial(file.readText(), file.extension)

        // Text that does not fit ArazzoObject fails in Jackson's readValue, with no schema check
        // first.
        fun readPartial(text: String, extension: String): ArazzoObject = mapperFor(extension).readValue(text, ArazzoObject::class.java)

        fun validateSchema(file: File): Result {
            val errors = ArazzoValidator.validateFile(file)
            // Each schema error becomes its own failure, with the error's instance location as the
            // breadcrumb.
            return Result.fromResults(errors.map { Result.Failure(it.message, breadCrumb = it.instanceLocation.toString()) })
        }

        // For example, "JSON" and "Json" both select the JSON mapper.
        private fun mapperFor(extension: String): ObjectMapper =
            if (extension.equals("json", ignoreCase = true)) jacksonJsonMapper() else jacksonYamlMapper()
    }
}

/**
 * Null fields are not written, and inputs goes through swagger's schema mapper in both directions.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class WorkflowObject(
    val workflowId: String,
    val summary: String? = null,
    val description: String? = null,
    @JsonSerialize(using = SchemaWriter::class) @JsonDeserialize(using = SchemaReader::class)
    val inputs: Schema<*>? = null,
    val dependsOn: List<String>? = null,
    val steps: List<StepObject> = emptyList(),
    val successActions: List<RefOrValue<SuccessActionObject>>? = null,
    val failureActions: List<RefOrValue<FailureActionObject>>? = null,
    val outputs: Map<String, OutputValue>? = null,
    val parameters: List<RefOrValue<ParameterObject>>? = null,
) {
    // The inputs schema as a pattern; its $refs name the component inputs, which the converter's resolver holds.
    fun inputSchemaToRalraroPattern(arazzo: ArazzoObject): Pattern? = inputs?.let { schemaToPattern(it) }

    /**
     * A missing list gives no actions. Each reference is looked up in the document's components,
     * and one that cannot be found throws a ContractException.
     */
    fun resolveSuccessActions(arazzo: ArazzoObject): List<SuccessAction> =
        successActions.orEmpty().map { it.resolveIn(arazzo.components).toAction() }

    /**
     * Failure actions resolve the same way as success actions; defaults such as retryLimit are
     * filled in by toAction.
     */
    fun resolveFailureActions(arazzo: ArazzoObject): List<OnFailureAction> =
        failureActions.orEmpty().map { it.resolveIn(arazzo.components).toAction() }

    // Workflow parameters apply to every step; one without "in" is a variable of the step's operation.
    fun resolveParameters(arazzo: ArazzoObject): List<Parameter2> =
        parameters.orEmpty().map { it.resolveIn(arazzo.components).toParameter("variable") }

    /**
     * Writing back is the reverse of the resolve functions: model objects become document objects,
     * and every action and parameter is written inline rather than as a reference.
     */
    companion object {
        // A workflow of the model written back as a document workflow (generation writes what it
        // completed this way); its inputs pattern becomes a schema, empty lists and maps are left out.
        fun from(workflow: Workflow): WorkflowObject = WorkflowObject(
            workflowId = workflow.workflowId,
            summary = workflow.summary,
            description = workflow.description,
            inputs = workflow.inputs.takeUnless { it is AnyValuePattern }?.let { Feature(name = workflow.workflowId, protocol = RalraroProtocol.HTTP).toOpenApiSchema(it) },
            dependsOn = workflow.dependsOn.ifEmpty { null },
            steps = workflow.steps.map(::stepObject),
            successActions = workflow.successActions.map { RefOrValue(SuccessActionObject.from(it)) }.ifEmpty { null },
            failureActions = workflow.failureActions.map { RefOrValue(FailureActionObject.from(it)) }.ifEmpty { null },
            outputs = workflow.outputs.ifEmpty { null },
            parameters = workflow.parameters.map { RefOrValue(parameterObject(it)) }.ifEmpty { null },
        )

        /**
         * The common step fields are built once, and each empty list or map is turned into null so
         * that the NON_NULL writing leaves it out.
         */
        private fun stepObject(step: Step2): StepObject {
            // Each parameter goes through parameterObject, so variables and internal parameters
            // lose their "in".
            val parameters = step.parameters.map { RefOrValue(parameterObject(it)) }.ifEmpty { null }
            val criteria = step.successCriteria.map { CriterionObject.from(it) }.ifEmpty { null }
            val onSuccess = step.onSuccess.map { RefOrValue(SuccessActionObject.from(it)) }.ifEmpty { null }
            val onFailure = step.onFailure.map { RefOrValue(FailureActionObject.from(it)) }.ifEmpty { null }
            val outputs = step.outputs.ifEmpty { null }
            // A workflow step is built by WorkflowStepObject.from and ignores the values prepared
            // above. A dependsOn of null stays null, and an empty dependsOn also becomes null.
            return when (step) {
                is WorkflowStep -> WorkflowStepObject.from(step)
                is HttpStep -> OpenApiStepObject(step.stepId, step.description, step.operationId, step.operationPath, parameters, step.requestBody, criteria, onSuccess, onFailure, outputs, step.timeout, step.dependsOn?.ifEmpty { null })
                is AsyncStep -> AsyncApiStepObject(step.stepId, step.action, step.description, step.operationId, step.channelPath, step.correlationId, parameters, step.requestBody, criteria, onSuccess, onFailure, outputs, step.timeout, step.dependsOn?.ifEmpty { null })
                is GraphQLStep -> GraphQLStepObject(step.stepId, step.graphqlOperation, step.description, parameters = parameters, successCriteria = criteria, onSuccess = onSuccess, onFailure = onFailure, outputs = outputs, timeout = step.timeout, dependsOn = step.dependsOn?.ifEmpty { null })
                is GrpcStep -> GrpcStepObject(step.stepId, step.rpcMethod, description = step.description, requestBody = step.requestBody, parameters = parameters, successCriteria = criteria, onSuccess = onSuccess, onFailure = onFailure, outputs = outputs, timeout = step.timeout, dependsOn = step.dependsOn?.ifEmpty { null })
            }
        }

        // Variables (GraphQL, the default location) and a called workflow's inputs are written without "in".
        private fun parameterObject(parameter: Parameter2): ParameterObject = ParameterObject(
            name = parameter.name,
            `in` = parameter.location.takeUnless { it == ParameterLocation.VARIABLE || it == ParameterLocation.INTERNAL }?.name?.lowercase(),
            value = parameter.value,
        )
    }
}
