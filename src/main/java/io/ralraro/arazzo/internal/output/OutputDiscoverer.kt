/*
 * Finds the outputs each step of a single Arazzo workflow can expose and turns each one into an
 * OutputSource with generated sample values. discover loads the document and its settings,
 * converts it into a specification and requires exactly one workflow. collectOutputs then walks
 * that workflow's steps and dispatches on the step kind. Each handler appends one or two entries
 * labelled with a spec type and a runtime-expression name, and the shared PatternResolver converts
 * each pattern into values. A nested workflow step instead adds a single $outputs entry built from
 * the target workflow's declared outputs.
 */
package io.ralraro.arazzo.internal.output

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.config.RunMode
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.document.DocumentLoader
import io.ralraro.arazzo.internal.dto.OutputSource
import io.ralraro.arazzo.internal.generation.OutputResolver
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.errorEnvelopePattern
import io.ralraro.arazzo.internal.workflow.graphqlResponsePattern
import io.ralraro.arazzo.internal.workflow.grpcResponseBodyPattern
import io.ralraro.arazzo.internal.workflow.resolveWorkflowOutputs
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.unwrapOrContractException
import java.io.File

/**
 * The generator is the one PatternResolver used for every pattern-to-values conversion here, so
 * replacing it changes the values of every entry.
 */
class OutputDiscoverer(
    private val generator: PatternResolver = PatternResolver()
) {
    /**
     * Runs with RunMode.UNKNOWN and falls back to a default ArazzoSettings when the document has
     * none. A specification with zero workflows or more than one throws a ContractException
     * instead of picking one.
     */
    fun discover(path: String, file: File, config: RalraroConfig): List<OutputSource> {
        val document = DocumentLoader(path, file).load()
        val settingsLoader = SettingsLoader.forMode(config, document.file, RunMode.UNKNOWN)
        val workflow = ArazzoConverter
            .createFromObject(document.arazzoObject, document.file, document.settings ?: ArazzoSettings(), settingsLoader)
            .buildSpecification()
            .steps
            .singleOrNull()
            ?: throw ContractException("Workflow output discovery requires exactly one workflow")
        return collectOutputs(workflow)
    }

    /**
     * Entries follow the workflow's step order. Within a step they follow the handler's fixed
     * order, for example body before header.
     */
    fun collectOutputs(workflow: Workflow): List<OutputSource> = buildList {
        // Aliases the buildList receiver so the handlers can append to the same list being built.
        val outputs = this

        workflow.steps.forEach { step ->
            when (step) {
                is HttpStep -> addHttpOutputs(outputs, step)
                is GrpcStep -> addGrpcOutputs(outputs, step)
                is AsyncStep -> addAsyncOutputs(outputs, step)
                is GraphQLStep -> addGraphqlOutputs(outputs, step)
                is WorkflowStep -> addWorkflowOutputs(outputs, step)
            }
        }
    }

    private fun addHttpOutputs(outputs: MutableList<OutputSource>, step: HttpStep) {
        // The scenario comes from the step's apiData, and both HTTP entries share the same status
        // and content-type description.
        val scenario = step.apiData.scenario(step)
        val description = describeResponse(scenario)

        outputs += createOutputSource(
            stepId = step.stepId,
            type = "openapi",
            name = RESPONSE_BODY,
            pattern = scenario.httpResponsePattern.body,
            resolver = scenario.resolver,
            description = description
        )

        // The header map is wrapped as a free-form object, so headers beyond the declared ones
        // still match when values are generated.
        outputs += createOutputSource(
            stepId = step.stepId,
            type = "openapi",
            name = RESPONSE_HEADER,
            pattern = JSONObjectPattern(
                scenario.httpResponsePattern.headersPattern.pattern,
                additionalProperties = AdditionalProperties.FreeForm
            ),
            resolver = scenario.resolver,
            description = description
        )
    }

    private fun addAsyncOutputs(outputs: MutableList<OutputSource>, step: AsyncStep) {
        // Only Receive steps yield message outputs. Any other action adds no entries for this
        // step.
        if (step.action != StepObjectAction.Receive) return

        val operation = step.apiData.toOperation(step)
        outputs += createOutputSource(
            stepId = step.stepId,
            type = "asyncapi",
            name = MESSAGE_PAYLOAD,
            pattern = operation.payloadPattern,
            resolver = step.resolver
        )
        outputs += createOutputSource(
            stepId = step.stepId,
            type = "asyncapi",
            name = MESSAGE_HEADER,
            pattern = operation.headersPattern,
            resolver = step.resolver
        )
    }

    private fun addGrpcOutputs(outputs: MutableList<OutputSource>, step: GrpcStep) {
        // Both gRPC entries use the same resolver from the client, while the status entry always
        // uses the fixed error-envelope pattern.
        val client = step.apiData.createClient(step)
        outputs += createOutputSource(
            stepId = step.stepId,
            type = "protobuf",
            name = RESPONSE_BODY,
            pattern = grpcResponseBodyPattern(client.dh(), client.dh().bf()),
            resolver = client.dh().bf()
        )
        outputs += createOutputSource(
            stepId = step.stepId,
            type = "protobuf",
            name = RESPONSE_STATUS,
            pattern = errorEnvelopePattern(),
            resolver = client.dh().bf()
        )
    }

    private fun addGraphqlOutputs(outputs: MutableList<OutputSource>, step: GraphQLStep) {
        val operation = step.apiData.resolveOperation(step)
        // The pattern must hold a "response" key whose value is a JSONObjectPattern containing
        // "body" and "header". A missing key makes getValue throw, and a different type makes the
        // cast fail.
        val response = graphqlResponsePattern(operation, false).pattern.getValue("response") as JSONObjectPattern

        outputs += createOutputSource(
            stepId = step.stepId,
            type = "graphql",
            name = RESPONSE_BODY,
            pattern = response.pattern.getValue("body"),
            resolver = operation.resolver
        )
        outputs += createOutputSource(
            stepId = step.stepId,
            type = "graphql",
            name = RESPONSE_HEADER,
            pattern = response.pattern.getValue("header"),
            resolver = operation.resolver
        )
    }

    private fun addWorkflowOutputs(outputs: MutableList<OutputSource>, step: WorkflowStep) {
        val targetWorkflow = step.targetDetails.workflow
        // A target workflow without declared outputs adds nothing at all, not even an empty
        // $outputs entry.
        if (targetWorkflow.outputs.isEmpty()) return

        // Each output is resolved against its source step using the nested workflow's settings,
        // and falls back to the declared output. A failed resolution is rethrown as a
        // ContractException.
        val patternOutputIo = resolveWorkflowOutputs(targetWorkflow) { sourceStep, output ->
            OutputResolver.resolve(sourceStep, targetWorkflow, targetWorkflow.settings)
                .withFallback(output)
        }.unwrapOrContractException()

        // Each output is wrapped in a one-key object so its generated values carry the output
        // name. The values from all outputs are then flattened into one list.
        val namedOutputs = patternOutputIo.outputPatterns.flatMap { (name, output) ->
            generator.toValues(
                pattern = JSONObjectPattern(mapOf(name to output.pattern)),
                resolver = output.resolver
            )
        }
        outputs += OutputSource(
            stepId = step.stepId,
            type = "arazzo",
            name = OUTPUTS,
            values = namedOutputs
        )
    }

    private fun createOutputSource(
        stepId: String,
        type: String,
        name: String,
        pattern: Pattern,
        resolver: Resolver,
        description: String? = null
    ): OutputSource {
        // Only entries named $response.body whose pattern is not NoBodyPattern get
        // preferTextEditor. This covers the HTTP, gRPC and GraphQL bodies, but never headers,
        // status or message payloads.
        val values = generator.toValues(pattern, resolver)
        return OutputSource(
            stepId = stepId,
            type = type,
            name = name,
            values = values,
            description = description,
            preferTextEditor = name == RESPONSE_BODY && pattern != NoBodyPattern
        )
    }

    private fun describeResponse(scenario: Scenario): String {
        // For example, status 200 with content type application/json gives "200 application/json",
        // and a missing content type gives just "200".
        val responseContentType = scenario.responseContentType?.let { " ${it}" }.orEmpty()
        // A status of 1000 stands for the default response
        return "${scenario.httpResponsePattern.status.takeIf { it != 1000 } ?: "default"}$responseContentType"
    }

    /**
     * The names are Arazzo runtime expressions. The dollar sign is escaped so Kotlin does not read
     * it as a string template.
     */
    private companion object {
        const val RESPONSE_BODY = "\$response.body"
        const val RESPONSE_STATUS = "\$response.status"
        const val RESPONSE_HEADER = "\$response.header"
        const val MESSAGE_PAYLOAD = "\$message.payload"
        const val MESSAGE_HEADER = "\$message.header"
        const val OUTPUTS = "\$outputs"
    }
}
