/*
 * Turns a parsed Arazzo document into runnable Workflow objects. Each workflow's steps are built
 * by matching the step kind against the API data the step resolves to, and the workflow-level
 * parameters and actions are then added to every step. The Factory functions read the document
 * from a file, a string or an object, load the API builders for it, and can validate the result.
 * buildSpecification is the entry point and wraps the root document's workflows in a
 * WorkflowResolver. Each stage runs inside attempt with a breadcrumb, so a failure carries the
 * path of workflow and step ids where it happened.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.ComponentsObject
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.parser.models.step.ApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.GraphQLStepObject
import io.ralraro.arazzo.internal.parser.models.step.GrpcStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.RpcProtocol
import io.ralraro.arazzo.internal.parser.models.step.RpcStepObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.parser.models.step.WorkflowStepObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.validation2.ArazzoSpecValidator
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.attempt
import io.ralraro.core.utilities.Flags
import java.io.File

/**
 * Holds the parsed document, the API builders loaded for its steps, the source file and the
 * settings. It also holds one Resolver, built from the document's components, that every workflow
 * built by this converter shares.
 */
class ArazzoConverter(
    val arazzoObject: ArazzoObject,
    val apiDefinitions: List<ApiBuilder<*, *>>,
    val specFile: File,
    val settings: ArazzoSettings = ArazzoSettings(),
    val options: SettingsLoader,
) {
    /**
     * Builds the root document through DocumentCache and wraps its workflows in a
     * WorkflowResolver. Errors from that build are tagged "ARAZZO-SPEC".
     */
    fun buildSpecification(): WorkflowResolver = attempt(breadCrumb = "ARAZZO-SPEC") { buildSpecificationFrom(this) }

    /**
     * Public entry for building one workflow. Errors carry "WORKFLOW" and then the workflow's id,
     * because buildWorkflowFor passes the shared resolver on to buildWorkflowScenario.
     */
    fun buildWorkflow(workflowObject: WorkflowObject, document: ArazzoDocument): Workflow = attempt(breadCrumb = "WORKFLOW") {
        buildWorkflowFor(this, workflowObject, document)
    }

    /**
     * Nests the workflowId breadcrumb inside the "WORKFLOW" one before the steps are built.
     */
    private fun buildWorkflowScenario(workflowObject: WorkflowObject, workflowResolver: Resolver, document: ArazzoDocument): Workflow = attempt(breadCrumb = workflowObject.workflowId) {
        buildWorkflowFrom(workflowObject, this, workflowResolver, document)
    }

    /**
     * Tags any error raised while building the step with that step's stepId.
     */
    private fun buildStep(stepObject: StepObject, document: ArazzoDocument): Step2 = attempt(breadCrumb = stepObject.stepId) {
        buildStepFrom(stepObject, this, document)
    }

    /**
     * Builds a step that calls another workflow. Such a step may not carry a request body. Its
     * parameters may not name a location and must have unique names, and any of these failures
     * throws a ContractException. The called workflow is looked up in the document by its
     * workflowId.
     */
    private fun buildWorkflowStep(workflowStepObject: WorkflowStepObject, document: ArazzoDocument): WorkflowStep {
        if (workflowStepObject.requestBody != null) throw ContractException("A workflow step cannot specify a requestBody")
        val parameters = (workflowStepObject.parameters ?: emptyList()).map {
            // Components fall back to an empty ComponentsObject, so a reference is still resolved
            // against an object when the document defines no components.
            val components = this.arazzoObject.components ?: ComponentsObject()
            when (it) {
                is RefOrValue.Reference<ParameterObject> -> {
                    val resolved = it.resolve(components)
                    // A reference that resolves to anything other than a ParameterObject fails
                    // through require, so it raises IllegalArgumentException instead of
                    // ContractException.
                    require(resolved is ParameterObject) {
                        "Could not resolve reference ${it.reference}, expected ${ParameterObject::class.simpleName ?: "unknown type"} but got ${resolved.javaClass.simpleName ?: "null"}"
                    }
                    resolved
                }
                is RefOrValue.Value<ParameterObject> -> it.value
            }
        }

        // Workflow step parameters are passed as inputs to the called workflow, so any that sets
        // 'in' is rejected.
        if (parameters.any { it.`in` != null }) throw ContractException("Workflow step parameters cannot specify 'in'")
        // Groups the parameters by name and keeps only groups with more than one entry. For
        // example, names a, b, a give the message "Duplicate workflow step parameter: a".
        val duplicateParameters = parameters.groupBy { it.name }.filterValues { it.size > 1 }
        if (duplicateParameters.isNotEmpty()) throw ContractException("Duplicate workflow step parameter: ${duplicateParameters.keys.joinToString(", ")}")
        val outputs = workflowStepObject.outputs ?: emptyMap()
        val successCriteria = workflowStepObject.resolveCriteria(this.arazzoObject)
        val successActions = workflowStepObject.resolveSuccessActions(this.arazzoObject)
        val failureActions = workflowStepObject.resolveFailureActions(this.arazzoObject)
        return WorkflowStep(
            stepId = workflowStepObject.stepId,
            description = workflowStepObject.description,
            parameters = parameters.map { it.toParameter("INTERNAL".lowercase()) },
            successCriteria = successCriteria,
            onSuccess = successActions,
            onFailure = failureActions,
            outputs = outputs,
            dependsOn = workflowStepObject.dependsOn,
            timeout = workflowStepObject.timeout,
            workflowId = workflowStepObject.workflowId,
            workflowTarget = document.resolveReference(workflowStepObject.workflowId)
        )
    }

    /**
     * Only gRPC is accepted. The protocol must be GRPC and the object must actually be a
     * GrpcStepObject, or the step is rejected before anything is built.
     */
    private fun buildRpcStep(stepObject: RpcStepObject, apiData: RpcApiData): GrpcStep {
        if (stepObject.rpcProtocol != RpcProtocol.GRPC || stepObject !is GrpcStepObject) {
            throw ContractException("RPC protocol '${stepObject.rpcProtocol.value}' is not yet supported")
        }

        val step = GrpcStep(
            description = stepObject.description,
            stepId = stepObject.stepId,
            rpcMethod = stepObject.rpcMethod,
            requestBody = stepObject.requestBody,
            parameters = stepObject.resolveParameters(this.arazzoObject),
            successCriteria = stepObject.resolveCriteria(this.arazzoObject),
            onSuccess = stepObject.resolveSuccessActions(this.arazzoObject),
            onFailure = stepObject.resolveFailureActions(this.arazzoObject),
            outputs = stepObject.outputs ?: emptyMap(),
            apiData = apiData,
            timeout = stepObject.timeout,
            dependsOn = stepObject.dependsOn
        )

        // The client is created from the finished step because the checks below read the method
        // descriptor from it.
        val client = apiData.createClient(step)

        // Passes only for a unary call. Neither the client nor the server may stream, and the
        // request body may not be a Stream. Any one of these streaming features throws.
        if (!(!client.descriptor().isClientStreaming && !client.descriptor().isServerStreaming && stepObject.requestBody !is RpcRequestBody.Stream)) {
            throw ContractException("Streaming gRPC methods are not yet supported")
        }

        // The checks run after the parameters are resolved, so parameters that come in through
        // references are also caught.
        if (step.parameters.isNotEmpty()) {
            throw ContractException("gRPC metadata parameters are not yet supported")
        }

        return step
    }

    /**
     * Builds a GraphQL step from the resolved parameters, criteria, actions and outputs.
     */
    private fun buildGraphQlStep(stepObject: GraphQLStepObject, apiData: GraphQLApiData): GraphQLStep {
        val step = GraphQLStep(
            description = stepObject.description,
            stepId = stepObject.stepId,
            graphqlOperation = stepObject.graphqlOperation,
            parameters = stepObject.resolveParameters(this.arazzoObject),
            successCriteria = stepObject.resolveCriteria(this.arazzoObject),
            onSuccess = stepObject.resolveSuccessActions(this.arazzoObject),
            onFailure = stepObject.resolveFailureActions(this.arazzoObject),
            outputs = stepObject.outputs ?: emptyMap(),
            apiData = apiData,
            timeout = stepObject.timeout,
            dependsOn = stepObject.dependsOn
        )

        // Every resolved parameter must be in the VARIABLE location. A single header or query
        // parameter, for example, fails the whole step.
        if (step.parameters.any { it.location != ParameterLocation.VARIABLE }) {
            throw ContractException("GraphQL parameter locations other than 'variable' are not yet supported")
        }
        return step
    }

    /**
     * Builds an HTTP step from the OpenAPI operation id and path, the request body, and the
     * resolved parameters, criteria and actions. Outputs default to an empty map.
     */
    private fun buildOpenApiStep(stepObject: OpenApiStepObject, apiData: OpenApiData): HttpStep {
        return HttpStep(
            description = stepObject.description,
            stepId = stepObject.stepId,
            operationId = stepObject.resolveOperationId(),
            operationPath = stepObject.resolvePath(),
            requestBody = stepObject.requestBody,
            parameters = stepObject.resolveParameters(this.arazzoObject),
            successCriteria = stepObject.resolveCriteria(this.arazzoObject),
            onSuccess = stepObject.resolveSuccessActions(this.arazzoObject),
            onFailure = stepObject.resolveFailureActions(this.arazzoObject),
            outputs = stepObject.outputs ?: emptyMap(),
            apiData = apiData,
            timeout = stepObject.timeout,
            dependsOn = stepObject.dependsOn
        )
    }

    /**
     * Builds an asynchronous step. A Receive action with no timeout of its own gets a default
     * timeout of 6000. Other actions keep a null timeout when none is given.
     */
    private fun buildAsyncApiStep(stepObject: AsyncApiStepObject, apiData: AsyncApiData): AsyncStep {
        return AsyncStep(
            description = stepObject.description,
            stepId = stepObject.stepId,
            operationId = stepObject.resolveOperationId(),
            channelPath = stepObject.resolvePath(),
            requestBody = stepObject.requestBody,
            parameters = stepObject.resolveParameters(this.arazzoObject),
            successCriteria = stepObject.resolveCriteria(this.arazzoObject),
            onSuccess = stepObject.resolveSuccessActions(this.arazzoObject),
            onFailure = stepObject.resolveFailureActions(this.arazzoObject),
            outputs = stepObject.outputs ?: emptyMap(),
            apiData = apiData,
            timeout = stepObject.timeout ?: (if (stepObject.action == StepObjectAction.Receive) 6000L else null),
            dependsOn = stepObject.dependsOn,
            action = stepObject.action,
            correlationId = stepObject.correlationId
        )
    }

    /**
     * Built once when the converter is constructed, from the patterns the components produce, or
     * from an empty map when there are no components. Every Workflow built by this converter gets
     * this same instance.
     */
    private val resolver = Resolver(
        newPatterns = arazzoObject.components?.inputToRalraroPattern() ?: emptyMap(),
    )

    /**
     * Each constructor below loads the API builders with ApiBuilder.StepLoader before building the
     * converter, so the steps can later resolve their API data against apiDefinitions.
     */
    companion object Factory {
        fun createFromFile(file: File, settings: ArazzoSettings, options: SettingsLoader): ArazzoConverter {
            // Parses the file through readPartial. loadFromFile uses read instead.
            val arazzoObject = ArazzoObject.readPartial(file)
            return createFromObject(arazzoObject, file, settings, options)
        }

        fun createFromString(string: String, file: File, settings: ArazzoSettings, options: SettingsLoader): ArazzoConverter {
            // The file's extension is passed together with the text. The file itself is still kept
            // as the converter's specFile.
            val arazzoObject = ArazzoObject.readPartial(string, file.extension)
            return createFromObject(arazzoObject, file, settings, options)
        }

        fun createFromObject(arazzoObject: ArazzoObject, file: File, settings: ArazzoSettings, options: SettingsLoader): ArazzoConverter {
            // Loads the API builders for this document and its file, which the steps later resolve
            // their API data against.
            val loaders = ApiBuilder.StepLoader.load(file, arazzoObject, settings)
            return ArazzoConverter(arazzoObject, loaders, file, settings, options)
        }

        // Same as createFromFile, except the document is parsed with ArazzoObject.read.
        fun loadFromFile(file: File, settings: ArazzoSettings, options: SettingsLoader): ArazzoConverter {
            val arazzoObject = ArazzoObject.read(file)
            val loaders = ApiBuilder.StepLoader.load(file, arazzoObject, settings)
            return ArazzoConverter(arazzoObject, loaders, file, settings, options)
        }

        // Validates by default. Setting the ARAZZO_VALIDATE flag to false returns the converter
        // without checks. If validation fails, a heading is logged first and then throwOnFailure
        // raises the errors.
        fun createValidated(file: File, settings: ArazzoSettings, specFile: File? = null, options: SettingsLoader): ArazzoConverter {
            val converter = loadFromFile(file, settings, options)
            if (Flags.getBooleanValue("ARAZZO_VALIDATE", true)) {
                val result = ArazzoSpecValidator(converter, specFile).validate()
                if (!result.isSuccess()) {
                    consoleLog(
                        """
                    Arazzo Specification ${file.nameWithoutExtension} is Invalid
                    Fix the errors using the validate command and try again, ERRORS:
                    """.trimIndent() + "\n"
                    )
                    result.throwOnFailure()
                }
            }
            return converter
        }
    }

    /**
     * Passes the converter's shared resolver, so every workflow built through buildWorkflow uses
     * the same Resolver.
     */
    private fun buildWorkflowFor(converter: ArazzoConverter, workflowObject: WorkflowObject, document: ArazzoDocument): Workflow {
        return converter.buildWorkflowScenario(workflowObject, converter.resolver, document)
    }

    /**
     * Resolves the workflow-level actions and parameters once, before the steps, so that each step
     * can receive them.
     */
    private fun buildWorkflowFrom(workflowObject: WorkflowObject, converter: ArazzoConverter, workflowResolver: Resolver, document: ArazzoDocument) : Workflow {
        val workflowLevelSuccessActions = workflowObject.resolveSuccessActions(converter.arazzoObject)
        val workflowLevelFailureActions = workflowObject.resolveFailureActions(converter.arazzoObject)
        val workflowLevelParameters = workflowObject.resolveParameters(converter.arazzoObject)

        // Each step gets a "STEP" breadcrumb and then its own stepId. The first step that fails
        // stops the map, so the later steps are not built.
        val steps = workflowObject.steps.map { attempt(breadCrumb = "STEP") { buildStepWith(converter, it, document, workflowLevelParameters, workflowLevelSuccessActions, workflowLevelFailureActions) } }
        val dependsOn = workflowObject.dependsOn ?: emptyList()
        val outputs = workflowObject.outputs ?: emptyMap()
        // A workflow without an input schema accepts any value as input, through AnyValuePattern.
        val inputs = workflowObject.inputSchemaToRalraroPattern(converter.arazzoObject) ?: AnyValuePattern
        return Workflow(
            workflowId = workflowObject.workflowId,
            summary = workflowObject.summary,
            description = workflowObject.description,
            inputs = inputs,
            dependsOn = dependsOn,
            steps = steps,
            successActions = workflowLevelSuccessActions,
            failureActions = workflowLevelFailureActions,
            parameters = workflowLevelParameters,
            outputs = outputs,
            resolver = workflowResolver,
            settings = converter.settings
        )

    }

    /**
     * Workflow steps are built directly. API steps first resolve their API data. The checks below
     * pair the data type with the step type in order, and the first pair that matches decides the
     * builder.
     */
    private fun buildStepFrom(stepObject: StepObject, converter: ArazzoConverter, document: ArazzoDocument): Step2 {
        return when(stepObject) {
            is WorkflowStepObject -> converter.buildWorkflowStep(stepObject, document)
            is ApiStepObject -> {
                val apiData = stepObject.resolveApiData(converter.arazzoObject, converter.apiDefinitions)
                when {
                    // OpenApiData is checked before the general AsyncApiData case, so an OpenAPI step
                    // whose data is OpenApiData never falls through to the async branch.
                    apiData is OpenApiData && stepObject is OpenApiStepObject -> converter.buildOpenApiStep(stepObject, apiData)
                    apiData is AsyncApiData && stepObject is AsyncApiStepObject -> converter.buildAsyncApiStep(stepObject, apiData)
                    apiData is RpcApiData && stepObject is RpcStepObject -> converter.buildRpcStep(stepObject, apiData)
                    // If no data and step pair matches, the step is rejected and the message names
                    // its stepId.
                    apiData is GraphQLApiData && stepObject is GraphQLStepObject -> converter.buildGraphQlStep(stepObject, apiData)
                    else -> throw ContractException("No matching API found for step: ${stepObject.stepId}")
                }
            }
        }
    }

    /**
     * The step is built first. The workflow-level parameters and actions are then merged in
     * through withActions, which returns the step that is actually used.
     */
    private fun buildStepWith(converter: ArazzoConverter, step: StepObject, document: ArazzoDocument, workflowLevelParameters: List<StepParameter>, workflowLevelSuccessActions: List<SuccessAction>, workflowLevelFailureActions: List<OnFailureAction>): Step2 {
        val builtStep = converter.buildStep(step, document)
        return builtStep.withActions(workflowLevelParameters, workflowLevelSuccessActions, workflowLevelFailureActions)
    }

    /**
     * A new DocumentCache is created on every call, so each call builds the root document again
     * from this converter.
     */
    private fun buildSpecificationFrom(converter: ArazzoConverter): WorkflowResolver {
        val document = DocumentCache(converter).rootDocument
        return WorkflowResolver(document.workflows)
    }
}
