/*
 * Turns an Arazzo source file into a completed Arazzo document and a JSON object of example
 * workflow inputs. The constructor parses the file once and builds one resolver that every later
 * stage shares. `generate` folds over the workflows from last to first, and within each workflow
 * folds over the steps from last to first. Each step passes a RequestRegistry back to the step
 * before it, so earlier steps learn what later steps need. Whatever is still unresolved at the
 * workflow level becomes workflow inputs and the selected workflow outputs, and GraphQL builder
 * steps get a second pass for their argument schemas and defaults. The referenced type aliases
 * then become component schemas, and the document version is chosen from the features in use.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.dto.WorkflowOutputSelection
import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.output.ValidatedWorkflowOutputSelection
import io.ralraro.arazzo.internal.output.WorkflowOutputValidator
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.ComponentsObject
import io.ralraro.arazzo.internal.parser.models.InfoObject
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.parser.models.step.WorkflowStepObject
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.Step
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.core.Feature
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.swagger.v3.oas.models.media.Schema
import java.io.File

/**
 * `outputSelections` names step values to expose as workflow outputs; when it is non-empty, the
 * source must contain exactly one workflow.
 */
class ArazzoSpecGenerator(
    private val sourceFile: File,
    private val options: ArazzoSettings = ArazzoSettings(),
    private val outputSelections: List<WorkflowOutputSelection> = emptyList(),
    settingsLoader: SettingsLoader,
) {
    /**
     * The parser, its built context and the resolver are created in declaration order during
     * construction, so a source that cannot be parsed fails when the generator is built, before
     * `generate` runs.
     */
    private val parser =
        ArazzoConverter.createFromFile(sourceFile, options, settingsLoader)
    private val context = parser.buildSpecification()
    private val resolver: Resolver = context.buildResolver()

    /**
     * Returns the updated Arazzo object together with the generated example inputs for every
     * workflow.
     */
    fun generate(): Pair<ArazzoObject, JSONObjectValue> {
        logger.log("Reading and Generating Arazzo Specification from ${sourceFile.path}")
        logger.boundary()

        // Selections are validated before any workflow is extrapolated, so an invalid selection
        // aborts before any step is processed.
        val outputs = buildWorkflowOutputs()
        // Workflows are processed last to first
        val (arazzo, inputSpecs) = context.steps.asReversed().fold(
            Pair(parser.arazzoObject, emptyList<WorkflowInputSpec>())
        ) { accumulated, workflow ->
            logger.log("Extrapolating Workflow ${workflow.workflowId}")
            // Each extrapolated workflow is merged into the accumulated document, and its input
            // spec is appended, so input specs end up in reverse workflow order.
            val (workflowObject, inputSpec) = extrapolateWorkflow(workflow, outputs)
            Pair(accumulated.first.updateElseAdd(workflowObject), accumulated.second + inputSpec)
        }
        // The input generator gets every workflow's schema and defaults, plus the step
        // dependencies read from the assembled document rather than from the parsed source.
        val inputExamples = WorkflowInputGenerator(resolver)
            .generateInputs(inputSpecs, StepDependencyResolver(arazzo).dependenciesByWorkflow())

        // Only aliases reachable from the generated input pattern become component schemas.
        val aliases = collectReferencedAliases(inputExamples.pattern)
        // A gRPC or GraphQL step anywhere in the source is enough to force version 1.2.0.
        val usesAnyBuilderResolvedStep = context.steps.any { workflow ->
            workflow.steps.any { it is GrpcStep || it is GraphQLStep }
        }
        // A parameter given inline with a `valueMode` also counts as a 1.2 feature; parameters
        // given by reference are not inspected.
        val usesBuilderResolvedParameters = arazzo.workflows.any { workflow ->
            workflow.steps.filterIsInstance<WorkflowStepObject>().any { step ->
                step.parameters.orEmpty().any { (it as? RefOrValue.Value<ParameterObject>)?.value?.valueMode != null }
            }
        }
        // Any dependency document that declares Arazzo 1.2 or later also raises the version.
        val usesBuilderResolvedDependencies = context.dependencies.any {
            isVersionAtLeast1_2(it.document.spec.arazzoObject.arazzo)
        }
        // Features that need Arazzo 1.2 raise the generated document's version
        val version = if (
            isVersionAtLeast1_2(parser.arazzoObject.arazzo) ||
            usesAnyBuilderResolvedStep ||
            usesBuilderResolvedParameters ||
            usesBuilderResolvedDependencies
        ) "1.2.0" else "1.1.0"

        // When the source has no info block, the title comes from the file name with only its last
        // extension removed, so `orders.arazzo.yaml` gives "orders.arazzo Spec" with version
        // 1.0.0.
        return Pair(
            arazzo.copy(
                arazzo = version,
                info = parser.arazzoObject.info
                    ?: InfoObject(title = "${sourceFile.nameWithoutExtension} Spec", version = "1.0.0"),
                components = ComponentsObject(buildComponentSchemas(aliases)),
            ),
            inputExamples.value,
        )
    }

    /**
     * With no selections this returns an empty list without touching the workflows; with
     * selections, the source must contain exactly one workflow or a ContractException is thrown.
     */
    private fun buildWorkflowOutputs(): List<ValidatedWorkflowOutputSelection> {
        if (outputSelections.isEmpty()) return emptyList()
        if (context.steps.size != 1) {
            throw ContractException("Workflow output selection requires exactly one workflow")
        }
        val selected = WorkflowOutputValidator().toValidatedSelections(outputSelections)
        validateOutputSteps(context.steps.single(), selected)
        return selected
    }

    private fun validateOutputSteps(
        workflow: Workflow,
        selections: List<ValidatedWorkflowOutputSelection>,
    ) {
        // Collects the ids of AsyncAPI steps whose action is Send, the only steps rejected as
        // output sources.
        val sendSteps = workflow.steps
            .asSequence()
            .filterIsInstance<AsyncStep>()
            .filter { it.action == StepObjectAction.Send }
            .mapTo(linkedSetOf()) { it.stepId }

        // Only the first offending selection is reported, by its output name.
        selections.firstOrNull { it.selection.stepId in sendSteps }?.also { invalid ->
            throw ContractException(
                "Invalid workflow output '${invalid.selection.name}': " +
                    "AsyncAPI send steps cannot provide workflow outputs; select a receive step"
            )
        }
    }

    private fun extrapolateWorkflow(
        workflow: Workflow,
        selections: List<ValidatedWorkflowOutputSelection>,
    ): Pair<WorkflowObject, WorkflowInputSpec> {
        // Selections are grouped by source step id so the registry can hand each step just its own
        // selections.
        val outputs = selections.groupBy { it.selection.stepId }
        // Steps are processed last to first, each one feeding the registry of the previous ones
        val (resolved, registry) = workflow.steps.asReversed().fold(
            Pair(
                emptyList<OutputResolver>(),
                RequestRegistry(resolver, selectionsByStep = outputs),
            )
        ) { (outputResolvers, requestRegistry), step ->
            consoleLog("Extrapolating Step ${step.stepId}")
            // Licence usage is recorded once per step, tagged with that step's protocol when it is
            // a `Step`.
            try {
                LicenseResolver.utilize(
                    product = LicensedProduct.ENTERPRISE,
                    feature = RalraroFeature.WORKFLOW_DESIGNED,
                    protocols = listOfNotNull((step as? Step)?.protocol),
                    tags = emptySet<String>() + ArazzoContractTests.getExcludedTags(),
                )
                val (resolverStep, nextRegistry) = extrapolateStep(step, requestRegistry, workflow)
                Pair(outputResolvers + resolverStep, nextRegistry)
            } catch (e: LicenseRateLimitExceededException) {
                // When the licence limit is hit, the step is skipped: no resolver is added and the
                // registry passes on unchanged to the earlier steps. A selection sourced from a
                // skipped step then fails the availability check below.
                consoleLog(e)
                consoleLog("Failed to generate Step ${step.stepId}, License Limit Exceeded\n")
                Pair(outputResolvers, requestRegistry)
            }
        }
        val workflowStepIds = workflow.steps.map { it.stepId }
        // Resolving `$inputs` across all step ids yields the workflow input schema and the
        // bindings that still point at workflow inputs.
        val (workflowInput, workflowMutations) = registry.resolve("\$inputs", workflowStepIds)
        // Null-check bindings are keyed by step id and source key path, which is exactly how a
        // selection names its value.
        val workflowInputBindings = workflowMutations.filterIsInstance<ArgumentBinding.NullCheck>()
        val bindingsByOutput = workflowInputBindings.associateBy {
            (it.stepId to it.source.keyPath)
        }
        // A selection with no matching binding means its step was skipped or never produced that
        // path.
        val unavailable = selections.filter {
            (it.selection.stepId to it.keyPath) !in bindingsByOutput
        }
        if (unavailable.isNotEmpty()) {
            throw ContractException(
                "Failed to generate workflow output(s) ${
                    unavailable.joinToString { describeOutput(it) }
                }: the selected source step was skipped or did not produce the selected path"
            )
        }
        // The second pass over GraphQL builders adds schema entries, mutations and defaults on top
        // of the first-pass input schema.
        val schemaResolution =
            resolveArguments(workflow, resolved, workflowMutations, workflowInput)
        val bindings = workflowMutations + schemaResolution.generatedMutations
        // `resolved` was built last step first, so reversing it restores source order; each
        // resolver receives only the bindings for its own step id.
        val steps = resolved.asReversed().map { outputResolver ->
            outputResolver.createStep(bindings.filter { it.stepId == outputResolver.stepId })
        }
        // `getValue` cannot miss here, because any selection without a binding has already caused
        // a throw above.
        val outputValues = selections.associate { output ->
            output.selection.name to OutputValue.Expression(
                ArazzoExpression(
                    bindingsByOutput.getValue(output.selection.stepId to output.keyPath).source.outputReference
                )
            )
        }
        val updatedWorkflow = workflow.copy(
            inputs = JSONObjectPattern(schemaResolution.inputSchema),
            steps = steps,
            outputs = workflow.outputs + outputValues,
        )
        return WorkflowObject.from(updatedWorkflow) to WorkflowInputSpec(
            workflowId = workflow.workflowId,
            inputSchema = schemaResolution.inputSchema,
            inputDefaults = schemaResolution.inputDefaults,
        )
    }

    /**
     * Walks the step indices from last to first and acts only on GraphQL builder steps, threading
     * the schema, mutations and defaults through the fold.
     */
    private fun resolveArguments(
        workflow: Workflow,
        steps: List<OutputResolver>,
        inputs: List<ArgumentBinding>,
        inputTypes: Map<String, Pattern>,
    ): GraphQLArgumentResolution {
        val outputResolversByStepId = steps.associateBy { it.stepId }
        return workflow.steps.indices.reversed().fold(GraphQLArgumentResolution(inputTypes)) { resolution, index ->
            val current = workflow.steps[index]
            // Steps that are not GraphQL builders leave the resolution unchanged.
            val builder = outputResolversByStepId[current.stepId] as? GraphQLStepBuilder
            if (builder == null) return@fold resolution

            // The builder's bindings combine the workflow-level mutations with the ones produced
            // by later builders already handled in this pass.
            val currentBindings = (inputs + resolution.generatedMutations)
                .filterIsInstance<ArgumentBinding.NullCheck>()
                .filter { it.stepId == builder.stepId }
            // The builder writes its outputs into a fresh registry that uses its own resolver, not
            // the shared one.
            val builderIn2 = builder.applyOutputs(RequestRegistry(builder.resolver), currentBindings)
            // Replay the steps before this one over the builder's registry
            val (currentUnused, currentUnresolved) = (index - 1 downTo 0).fold(builderIn2) { registry, previousIndex ->
                outputResolversByStepId[workflow.steps[previousIndex].stepId]?.resolveWith(registry)
                    ?: registry
            }.resolve("\$inputs", workflow.steps.map { it.stepId })

            // Defaults are stored under the builder's step id and merged with any already there;
            // for example, existing {limit: 10} plus new {offset: 0} gives {limit: 10, offset: 0}.
            val newDefaults = currentUnresolved.filterIsInstance<GraphQLArgument>().mapNotNull { it.defaultEntry() }.toMap()
            val updatedDefaults = if (newDefaults.isEmpty())
                resolution.inputDefaults
            else
                resolution.inputDefaults +
                        (builder.stepId to (resolution.inputDefaults[builder.stepId].orEmpty() + newDefaults))

            // Unused entries widen the workflow input schema, and unresolved entries become
            // mutations that earlier builders will see.
            resolution.copy(
                inputSchema = resolution.inputSchema + currentUnused,
                generatedMutations = resolution.generatedMutations + currentUnresolved,
                inputDefaults = updatedDefaults,
            )
        }
    }

    /**
     * Creates the step's resolver, lets it consume the registry from later steps, then `finish`
     * yields the registry handed to the previous step.
     */
    private fun extrapolateStep(
        step: Step2,
        registry: RequestRegistry,
        workflow: Workflow,
    ): Pair<OutputResolver, RequestRegistry> {
        val resolver2 = OutputResolver.resolve(step, workflow, options)
        val newRegistry = resolver2.resolveWith(registry)
        val finalRegistry = resolver2.finish(newRegistry)
        return resolver2 to finalRegistry
    }

    /**
     * Schemas are always converted through an HTTP Feature, whatever protocol the alias came from.
     */
    private fun toOpenApiSchema2(pattern: Pattern): Schema<*> {
        return Feature(name = "TODO", protocol = RalraroProtocol.HTTP).toOpenApiSchema(pattern)
    }

    // Collects the type aliases reachable from the pattern; already visited aliases stop recursion
    private fun collectReferencedAliases(
        pattern: Pattern,
        aliases: Set<String> = emptySet(),
    ): Set<String> {
        // Object properties and list, query-scalar and query-array wrappers are descended into;
        // any other pattern adds nothing.
        return when (pattern) {
            is JSONObjectPattern -> pattern.pattern.values
                .flatMap { collectReferencedAliases(it, aliases) }
                .toSet() + aliases

            is ListPattern -> collectReferencedAliases(pattern.pattern, aliases)

            is DeferredPattern -> {
                // An alias already in the set stops the recursion, so a self-referencing alias
                // such as a list of itself terminates.
                if (pattern.typeAlias in aliases) return aliases
                // `resolvedHop` resolves one level of the deferred pattern before recursing.
                collectReferencedAliases(
                    pattern.resolvedHop(resolver),
                    aliases + pattern.typeAlias,
                )
            }

            is QueryParameterScalarPattern -> collectReferencedAliases(pattern.pattern, aliases)
            is QueryParameterArrayPattern -> collectReferencedAliases(pattern.pattern.single(), aliases)
            else -> aliases
        }
    }

    /**
     * Each component key is the alias without its pattern delimiters, and its schema comes from
     * the alias's pattern in the shared resolver.
     */
    private fun buildComponentSchemas(aliases: Set<String>): Map<String, Schema<*>> {
        return aliases.associate { alias ->
            withoutPatternDelimiters(alias) to toOpenApiSchema2(resolver.getPattern(alias))
        }
    }

    private fun isVersionAtLeast1_2(version: String): Boolean {
        // Segments that are not integers are dropped rather than rejected. So "1.2.0" gives [1, 2,
        // 0] and true, "1.1.0" gives false, and "1.2-beta" gives [1] and false because it has no
        // minor part.
        val parts = version.split('.').mapNotNull { it.toIntOrNull() }
        val major = parts.getOrNull(0) ?: return false
        val minor = parts.getOrNull(1) ?: return false
        return major > 1 || (major == 1 && minor >= 2)
    }

    private fun describeOutput(selection: ValidatedWorkflowOutputSelection): String {
        return "'${selection.selection.name}' from step '${selection.selection.stepId}'"
    }

    companion object {
        fun generateFromText(
            text: String,
            sourceDirectory: File,
            settings: ArazzoSettings = ArazzoSettings(),
            outputSelections: List<WorkflowOutputSelection> = emptyList(),
            settingsLoader: SettingsLoader,
        ): Pair<ArazzoObject, JSONObjectValue> {
            // The text is written to a fixed file name inside `sourceDirectory`, overwriting any
            // file of that name; the finally block deletes it whether generation succeeds or
            // throws.
            val tempFile = sourceDirectory.resolve("temp.arazzo.yaml").apply {
                writeText(text)
            }
            try {
                return ArazzoSpecGenerator(
                    sourceFile = tempFile,
                    options = settings,
                    outputSelections = outputSelections,
                    settingsLoader = settingsLoader,
                ).generate()
            } finally {
                tempFile.delete()
            }
        }
    }
}
