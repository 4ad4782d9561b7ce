/*
 * Exposes top-level entry points that load an Arazzo workflow and then parse, validate, render or
 * convert it. Most of them follow the same order: create a SettingsLoader for a file in
 * RunMode.UNKNOWN, load settings from that file, then hand both to ArazzoConverter and build the
 * specification. The flow-based helpers instead go through DocumentLoader, which yields the spec
 * object, inputs and settings from flow text. Input files are found by a shared naming rule that
 * places "<name>_input.json" next to the spec file.
 */
package io.ralraro.arazzo.external

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.config.RunMode
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.document.DocumentLoader
import io.ralraro.arazzo.internal.document.DocumentMappers
import io.ralraro.arazzo.internal.document.WorkflowRenderer
import io.ralraro.arazzo.internal.generation.ArazzoSpecGenerator
import io.ralraro.arazzo.internal.output.OutputDiscoverer
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.report.MermaidGenerator
import io.ralraro.arazzo.internal.validation2.ArazzoSpecValidator
import io.ralraro.arazzo.internal.validation2.WorkflowInputValidator
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.Step
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

import java.io.File

/**
 * Shared Jackson mapper, used only to turn discovered output fields into a JSON string.
 */
private val objectMapper = jacksonObjectMapper()

/**
 * Returns the discovered output fields as JSON text rather than objects, so callers get a plain
 * string.
 */
fun discoverWorkflowOutputFields(generatedWorkflow: String, baseDir: File, ralraroConfig: RalraroConfig): String {
    val workflowOutputFields = OutputDiscoverer().discover(generatedWorkflow, baseDir, ralraroConfig)
    return objectMapper.writeValueAsString(workflowOutputFields)
}

/**
 * Unlike the other helpers, this builds its converter with createValidated rather than
 * loadFromFile.
 */
fun parseArazzoFromFile(file: File, ralraroConfig: RalraroConfig = RalraroConfig()): List<ParsedWorkflow> {
    val loader = SettingsLoader.forMode(ralraroConfig, file, RunMode.UNKNOWN)
    val settings = loader.load(file)

    val converter = ArazzoConverter.createValidated(file, settings, options = loader)
    val parsedSpec = converter.buildSpecification()
    // The when expression has no else branch, so each new step type must get its own label here
    // for the code to compile.
    return parsedSpec.steps.map { workflow ->
        ParsedWorkflow(
            id = workflow.workflowId,
            steps = workflow.steps.map { step ->
                when (step) {
                    is HttpStep -> ParsedStep(step.stepId, "OpenAPI")
                    is GrpcStep -> ParsedStep(step.stepId, "Protobuf")
                    is AsyncStep -> ParsedStep(step.stepId, "AsyncAPI")
                    is GraphQLStep -> ParsedStep(step.stepId, "GraphQL")
                    is WorkflowStep -> ParsedStep(step.stepId, "Arazzo")
                }
            }
        )
    }
}

fun getWorkflowServers(specFile: File, ralraroConfig: RalraroConfig = RalraroConfig()): List<ServersData> {
    val loader = SettingsLoader.forMode(ralraroConfig, specFile, RunMode.UNKNOWN)
    val settings = loader.load(specFile)

    val converter = ArazzoConverter.loadFromFile(specFile, settings, loader)
    val spec = converter.buildSpecification()
    // Workflows from dependencies are added to the spec's own, so their API-backed steps
    // contribute servers too.
    val workflows = spec.steps + spec.dependencies.map { it.workflow }

    // One entry per API, taken from the API-backed steps of all workflows
    return workflows.flatMap { it.steps.filterIsInstance<Step>() }
        .map { ServersData(specFile = File(it.apiData.specPath), apiName = it.apiData.apiName, servers = it.apiData.servers) }
        .distinctBy { it.apiName }
}

fun generateSkeletonMermaid(file: File, ralraroConfig: RalraroConfig): String {
    val loader = SettingsLoader.forMode(ralraroConfig, file, RunMode.UNKNOWN)
    val settings = loader.load(file)

    val converter = ArazzoConverter.loadFromFile(file, settings, loader)
    val spec = converter.buildSpecification()
    // An empty results list gives a diagram of the workflow structure with no run outcomes
    // attached.
    return MermaidGenerator(document = spec, stepResults = emptyList()).render()
}

fun generateWorkflow(flow: String, baseDir: File, ralraroConfig: RalraroConfig): String {
    val loaded = DocumentLoader(flow, baseDir).load()
    val loader = SettingsLoader.forMode(ralraroConfig, loaded.file, RunMode.UNKNOWN)
    // Settings come from the loaded document itself, not from loader.load, although the loader is
    // still passed on for resolution.
    val settings = loaded.settings ?: ArazzoSettings()
    val content = DocumentMappers.objectMapper().writeValueAsString(loaded.arazzoObject)

    // Generation returns both the Arazzo object and the input JSON that the render step needs.
    val (arazzoObject, inputJson) = ArazzoSpecGenerator.generateFromText(
        content,
        baseDir,
        settings,
        loaded.outputSelections,
        loader,
    )

    // The generated object is dumped to YAML and rendered together with its inputs, using the same
    // settings and loader.
    return renderWorkflow(arazzoObject.dumpToYaml(), inputJson, baseDir, settings = settings, settingsLoader = loader)
}

private fun renderWorkflow(text: String, inputJson: Value, baseDir: File, settings: ArazzoSettings = ArazzoSettings(), settingsLoader: SettingsLoader): String {
    return WorkflowRenderer.generate(
        specText = text,
        inputJson = inputJson,
        baseDir = baseDir,
        settings = settings,
        settingsLoader = settingsLoader
    )
}

/**
 * Only parses and serializes the flow and writes nothing to disk; validateSettings is passed
 * straight to DocumentLoader.
 */
fun flowToSpecification(flow: String, baseDir: File, validateSettings: Boolean = true): FlowToSpecData {
    val loaded = DocumentLoader(flow, baseDir, validateSettings).load()
    val settings = loaded.settings
    val inputJson = loaded.inputJson
    val possibleSpecFile = loaded.file
    val specification = DocumentMappers.objectMapper().writeValueAsString(loaded.arazzoObject)

    return FlowToSpecData(possibleSpecFile, specification, inputJson, settings)
}

fun saveFlowToFile(flow: String, outDir: File): FlowToSpecData {
    val workflowData = flowToSpecification(flow, outDir)

    // The output directory is created first because writeText does not create missing directories.
    outDir.mkdirs()
    workflowData.possibleSpecFile.writeText(workflowData.specification)
    // With a null input file the name is derived from the spec file, so "flow.arazzo.yaml" gives
    // "flow.arazzo_input.json" in the same directory.
    resolveInputFile(workflowData.possibleSpecFile, null).writeText(workflowData.inputJson.toStringLiteral())

    return workflowData
}

/**
 * workflowFileForConfig lets settings come from a file other than the spec being validated, and by
 * default it is the spec itself.
 */
fun validateArazzoSpecification(specFile: File, inputFile: File? = null, workflowFileForConfig: File = specFile, ralraroConfig: RalraroConfig = RalraroConfig()): Result {
    val arazzoValidationResult = ArazzoObject.validateSchema(specFile)
    // A schema failure returns at once, before any input file is required or settings are loaded.
    if (!arazzoValidationResult.isSuccess()) return arazzoValidationResult

    // Throws IllegalStateException when the resolved input file does not exist, rather than
    // returning a failed Result.
    val inputFile = getInputsFileOrThrow(specFile, inputFile)

    val loader = SettingsLoader.forMode(ralraroConfig, workflowFileForConfig, RunMode.UNKNOWN)
    val settings = loader.load(workflowFileForConfig)

    val converter = ArazzoConverter.loadFromFile(specFile, settings, loader)
    val workflowValidator = ArazzoSpecValidator(converter, inputFile)
    return workflowValidator.validate()
}

fun validateInputs(specFile: File, inputValue: JSONObjectValue, ralraroConfig: RalraroConfig): Result {
    val loader = SettingsLoader.forMode(ralraroConfig, specFile, RunMode.UNKNOWN)
    val settings = loader.load(specFile)
    // Settings are loaded from the spec file and then passed to the factory's validate together
    // with the in-memory input value.
    return WorkflowInputValidator.validate(specFile, inputValue, settings, loader)
}

private fun resolveInputFile(specFile: File, inputFile: File?): File {
    // An explicit input file always wins, and only a null falls back to the derived sibling name.
    return inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")
}

fun getInputsFileOrThrow(file: File, inputFile: File?): File {
    val resolvedInputFile = resolveInputFile(file, inputFile)
    // The message uses the canonical path, so a relative input path is reported in absolute form.
    check(resolvedInputFile.exists()) { "Input file not found at ${resolvedInputFile.canonicalPath}" }
    return resolvedInputFile
}
