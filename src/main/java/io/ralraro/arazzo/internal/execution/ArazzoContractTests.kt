/*
 * Builds JUnit dynamic tests from Arazzo specifications and writes one combined report after they
 * run. Spec paths come from the context's contract paths or, when those are absent, from the
 * config file's test contracts. Each spec is loaded together with its sibling _input.json file
 * into an ExecutedArazzoSpec. Its steps are ordered by DependencySorter and turned into tests, and
 * callbacks collect every result and step output into shared lists. The PER_CLASS lifecycle keeps
 * a single instance, so those lists survive until the AfterAll report, and hooks get onEnd even if
 * reporting fails.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.ArazzoWorkflowOutput
import io.ralraro.arazzo.internal.report.CoverageReportGenerator
import io.ralraro.arazzo.internal.report.ArazzoReportSpecSource
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.core.RalraroConfig
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.Utilities
import io.ralraro.license.core.Executor
import io.ralraro.reporter.model.SpecType
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.util.stream.Stream

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
open class ArazzoContractTests {
    /**
     * Wraps the thread-local holder; the path, config and hook lookups below all go through it.
     */
    private val context = WorkflowTestSettings(contextHolder)
    /**
     * Captured at construction and used as the report's start time.
     */
    private val startTimeMillis = System.currentTimeMillis()
    private val executedSteps = mutableListOf<ArazzoTestResultRecord>()
    private val stepOutputs = mutableListOf<ArazzoWorkflowOutput>()
    /**
     * Must stay below context, because property initializers run in declaration order and
     * loadConfig reads context.
     */
    private val config = loadConfig()
    private val executedSpecs = mutableListOf<ExecutedArazzoSpec>()

    @BeforeAll
    fun setup() {
        RalraroLifecycle.initialize(Executor.PROGRAMMATIC)
    }

    @AfterAll
    fun report() {
        try {
            // No report is written when no spec was loaded, but onEnd hooks still fire through the
            // finally block.
            if (executedSpecs.isEmpty()) return
            if (executedSpecs.size > 1) {
                logger.log("Generating combined Arazzo workflow report for ${executedSpecs.size} specifications.")
            }
            CoverageReportGenerator(
                ralraroConfig = config,
                workflows = executedSpecs.map { ArazzoReportSpecSource(it.id, it.feature, it.displayName, it.specification) },
                startTime = startTimeMillis,
                endTime = System.currentTimeMillis(),
                hooks = context.workflowHooks,
                operations = executedSteps,
                records = stepOutputs
            ).generateReports()
        } finally {
            context.workflowHooks.onEachListener(WorkFlowTestHook::onEnd)
        }
    }

    /**
     * Loads every spec eagerly, then concatenates the test streams in path order, so specs A and B
     * give concat(testsOfA, testsOfB).
     */
    fun arazzoContractTests(): Stream<DynamicTest> {
        return getArazzoTestSpecPaths()
            .map(::loadExecutedArazzoSpec)
            .also {
                // Clearing before adding keeps a repeated call from counting specs and outputs
                // twice.
                executedSpecs.clear()
                stepOutputs.clear()
                executedSpecs += it
                if (it.size > 1) {
                    logger.log("Found ${it.size} Arazzo specifications.")
                }
            }
            .map { it.buildSpecTests() }
            .reduceOrNull(Stream<DynamicTest>::concat)
            ?: Stream.empty()
    }

    /**
     * Builds tests in the order DependencySorter returns; the callbacks tag each result and output
     * with this spec's id and display name.
     */
    private fun ExecutedArazzoSpec.buildSpecTests(): Stream<DynamicTest> {
        return DependencySorter(feature.steps)
            .sortByDependencies()
            .let {
                ScenarioTests(it, inputFile).createTests(
                    report = { step, result, testName ->
                        recordResult(step, result, testName, id, displayName)
                    },
                    listener = { step, workflow, output ->
                        recordStepOutput(id, step, workflow, output)
                    }
                )
            }
    }

    /**
     * Canonicalizes the path first. A missing spec raises a RuntimeException, while a missing
     * input file raises a ContractException.
     */
    internal fun loadExecutedArazzoSpec(specPath: String): ExecutedArazzoSpec {
        val specFile = File(specPath).canonicalFile
        if (!specFile.exists()) {
            throw RuntimeException("Spec file not found at ${specFile.absolutePath}")
        }
        val inputFile = specFile.resolveInputFile()
        if (!inputFile.exists()) {
            throw ContractException("Input file not found at ${inputFile.absolutePath}")
        }

        // Settings are loaded per spec file, and the same loader is then handed to the converter.
        val settingsLoader = SettingsLoader.forTest(config, specFile)
        val workflowSettings = settingsLoader.load(specFile)
        val arazzoSpecConverter = ArazzoConverter.createValidated(
            file = specFile,
            settings = workflowSettings,
            specFile = inputFile,
            options = settingsLoader
        )
        return arazzoSpecConverter.buildExecutedSpec(
            specFile = specFile,
            inputFile = inputFile
        )
    }

    /**
     * The canonical path serves as the spec id, so one file reached by two relative paths yields
     * one id.
     */
    private fun ArazzoConverter.buildExecutedSpec(specFile: File, inputFile: File): ExecutedArazzoSpec {
        return ExecutedArazzoSpec(
            id = specFile.canonicalPath,
            specFile = specFile,
            inputFile = inputFile.canonicalFile,
            displayName = specFile.nameWithoutExtension,
            feature = buildSpecification(),
            specification = this,
        )
    }

    /**
     * The input name drops only the last extension, so /x/orders.arazzo.yaml resolves to
     * /x/orders.arazzo_input.json.
     */
    private fun File.resolveInputFile(): File = parentFile.resolve("${nameWithoutExtension}_input.json")

    /**
     * Comma-separated contract paths in the context take precedence, and the config file is read
     * only when they are null. Entries are kept by suffix, so "a.arazzo.yaml,b.yaml" keeps only
     * a.arazzo.yaml, and an empty result throws.
     */
    internal fun getArazzoTestSpecPaths() = context.contractPaths?.let { paths ->
        paths
            .split(",")
            .filter { it.endsWith("arazzo.yaml") || it.endsWith("arazzo.json") || it.endsWith("arazzo.yml") }
            .ifEmpty { throw ContractException("None of the contract paths contain *.arazzo.yaml, *.arazzo.json or *.arazzo.yml") }
    } ?: Utilities
        .contractFilePathsFrom(context.configFilePath, ".ralraro") {
            // Test contracts are filtered by the same suffixes, passed to
            // runnableContractsOrThrowIfAllSupporting for SpecType.ARAZZO, and then reduced to
            // their paths.
            it.testContracts.filter { testContract ->
                testContract.path.endsWith("arazzo.yaml") || testContract.path.endsWith("arazzo.json") || testContract.path.endsWith("arazzo.yml")
            }
        }.let { Utilities.runnableContractsOrThrowIfAllSupporting(it, SpecType.ARAZZO) }
        .map { it.path }
        .ifEmpty { throw ContractException("None of the tests contain *.arazzo.yaml, *.arazzo.json or *.arazzo.yml") }

    private fun loadConfig(): RalraroConfig {
        return try {
            // A null result or a ContractException falls back to a default RalraroConfig; any
            // other error goes to exitWithMessage.
            context.configFilePath.loadRalraroConfigOrNull() ?: RalraroConfig()
        } catch(e: ContractException) {
            logger.log(Utilities.exceptionCauseMessage(e))
            RalraroConfig()
        } catch (e: Throwable) {
            Utilities.exitWithMessage(Utilities.exceptionCauseMessage(e))
        }
    }

    /**
     * Every hook listener sees the record converted for hooks before the record is stored for the
     * report.
     */
    private fun recordResult(step: ArazzoStep, result: ExecutionResult, testName: String, specId: String, displayName: String) {
        ArazzoTestResultRecord(step, result, testName, specId, displayName)
            .also { m ->
                context.workflowHooks.onEachListener(block = { it.onExecute(m.toHookTestRecord(result)) })
            }
            .also { executedSteps.add(it) }
    }

    /**
     * Each output carries its spec, workflow and step ids, so outputs from different specs stay
     * apart in the combined report.
     */
    private fun recordStepOutput(specId: String, step: ArazzoStep, workflow: Workflow, output: Map<String, Any?>) {
        ArazzoWorkflowOutput(
            specPath = specId,
            workflowId = workflow.workflowId,
            contextName = step.name,
            outputs = output
        ).also { stepOutputs.add(it) }
    }

    companion object {
        // Per-thread test settings, inherited by threads started from the test thread.
        val contextHolder = object : InheritableThreadLocal<WorkflowTestSettings>() {
            // A thread with no value of its own and none inherited gets a fresh default
            // WorkflowTestSettings.
            override fun initialValue(): WorkflowTestSettings {
                return WorkflowTestSettings()
            }
        }

        /**
         * These getters return null when the thread's settings lack the value; excluded tags fall
         * back to an empty set.
         */
        fun getServerName(): String? = contextHolder.get()?.serverName

        fun getTimeout(): Int? = contextHolder.get()?.timeout

        fun getEnvironment(): String? = contextHolder.get()?.environment

        fun getExcludedTags(): Set<String> = contextHolder.get()?.excludedTags ?: emptySet()

        fun getServerUrl(): String? = contextHolder.get()?.serverUrl

        /**
         * A value in the thread's serverUrlProperties overrides the Flags value for the same key.
         */
        fun getFlagValue(key: String): String? {
            val overridesValue = contextHolder.get()?.serverUrlProperties?.get(key)
            return overridesValue ?: Flags.getStringValue(key)
        }

        /**
         * Keeps both sources instead of choosing one, context value first, and drops nulls, blanks
         * and duplicates. For example, context "a" with flag "a" gives ["a"], and context " " with
         * flag "b" gives ["b"].
         */
        fun getDistinctValues(key: String): List<String> {
            val contextValue = contextHolder.get()?.serverUrlProperties?.get(key)
            val value = Flags.getStringValue(key)
            return listOfNotNull(contextValue, value).filter { it.isNotBlank() }.distinct()
        }
    }
}
