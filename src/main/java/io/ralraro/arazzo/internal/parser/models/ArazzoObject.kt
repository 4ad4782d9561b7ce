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
import io.ralraro.arazzo.internal.workflow.OnFailureAction
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.SuccessAction
import io.ralraro.core.Result
import io.ralraro.reporter.parsing.jacksonJsonMapper
import io.ralraro.reporter.parsing.jacksonYamlMapper
import io.swagger.v3.oas.models.media.Schema
import java.io.File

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

    fun dumpToYaml(): String = jacksonYamlMapper().writeValueAsString(this)

    companion object {
        fun read(file: File): ArazzoObject {
            validateSchema(file).throwOnFailure()
            return readPartial(file)
        }

        fun readPartial(file: File): ArazzoObject = readPartial(file.readText(), file.extension)

        fun readPartial(text: String, extension: String): ArazzoObject = mapperFor(extension).readValue(text, ArazzoObject::class.java)

        fun validateSchema(file: File): Result {
            val errors = ArazzoValidator.validateFile(file)
            return Result.fromResults(errors.map { Result.Failure(it.message, breadCrumb = it.instanceLocation.toString()) })
        }

        private fun mapperFor(extension: String): ObjectMapper =
            if (extension.equals("json", ignoreCase = true)) jacksonJsonMapper() else jacksonYamlMapper()
    }
}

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
    fun resolveSuccessActions(arazzo: ArazzoObject): List<SuccessAction> =
        successActions.orEmpty().map { it.resolveIn(arazzo.components).toAction() }

    fun resolveFailureActions(arazzo: ArazzoObject): List<OnFailureAction> =
        failureActions.orEmpty().map { it.resolveIn(arazzo.components).toAction() }

    // Workflow parameters apply to every step; one without "in" is a variable of the step's operation.
    fun resolveParameters(arazzo: ArazzoObject): List<Parameter2> =
        parameters.orEmpty().map { it.resolveIn(arazzo.components).toParameter("variable") }
}
