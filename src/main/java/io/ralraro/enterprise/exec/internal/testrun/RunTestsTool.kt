/*
 * The MCP tool run_tests: runs the contract tests of a config's system under test, as the test
 * command does, and answers a TestRunResult. The config is copied into a run folder, where
 * RalraroConfigEditor.prepareMcpRun points its relative folders back at the config's own folder and
 * its reports into the run folder, and setFilter applies a requested filter; the user's config is
 * not touched. The run's console output goes to a log file in the run folder, and the inventory
 * counts the executed and failed tests from the reports the run left.
 */
package io.ralraro.enterprise.exec.internal.testrun

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.core.Configuration
import io.ralraro.enterprise.exec.internal.config.ConfigFileIdentity
import io.ralraro.enterprise.exec.internal.config.FilterTarget
import io.ralraro.enterprise.exec.internal.config.RalraroConfigEditor
import io.ralraro.enterprise.exec.internal.contracts.ContractTestCommand
import io.ralraro.enterprise.exec.internal.report.ReportInspector
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.time.Instant
import java.util.UUID

/**
 * Builds the MCP run_tests tool and carries out its runs; the tool's handler calls run and sends
 * back the TestRunResult it returns, converted to a map.
 */
internal class RunTestsTool {
    /**
     * Instants such as startedAt are written as ISO-8601 text, not numbers, because
     * WRITE_DATES_AS_TIMESTAMPS is disabled; the Kotlin module lets Jackson handle the data-class
     * result.
     */
    private val mapper = ObjectMapper().registerKotlinModule().registerModule(JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
    /**
     * A String-keyed map type, used both to read the output schema and to turn a TestRunResult
     * into the tool's structured content.
     */
    private val mapType = mapper.typeFactory.constructMapType(Map::class.java, String::class.java, Any::class.java)

    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = McpSchema.Tool.builder()
            .name("run_tests")
            .description(
                "Run the contract tests of a Ralraro config's system under test and report the exit code, the executed and failed tests " +
                    "counted from the run's reports, and a log summary. The config itself is not changed.",
            )
            .inputSchema(
                toolSchema(
                    mapOf(
                        "configPath" to stringProperty("Ralraro v3 config whose system under test is tested. Relative paths use the server working directory."),
                        "filter" to stringProperty("Optional OpenAPI filter for the system under test, for this run only."),
                    ),
                    listOf("configPath"),
                ),
            ).outputSchema(loadSchema())
            .build()
        return McpServerFeatures.SyncToolSpecification.builder()
            .tool(tool)
            .callHandler { _, request ->
                val arguments = request.arguments() ?: emptyMap()
                // A missing or non-string configPath becomes "", which run rejects as a diagnostic
                // instead of throwing; a non-string filter counts as no filter. The result is
                // converted once, so the text content and the structured content show the same
                // map.
                val result: Map<String, Any?> = mapper.convertValue(run(arguments["configPath"] as? String ?: "", arguments["filter"] as? String), mapType)
                McpSchema.CallToolResult.builder()
                    .addTextContent(mapper.writeValueAsString(result))
                    .structuredContent(result)
                    .isError(result["executionError"] == true)
                    .build()
            }
            .build()
    }

    /**
     * Read from the classpath when toolSpecification is called; requireNotNull throws
     * IllegalArgumentException if the resource is absent.
     */
    private fun loadSchema(): Map<String, Any> = requireNotNull(javaClass.getResourceAsStream("/mcp/results/test-run.schema.json")) {
        "Missing MCP test run JSON Schema resource"
    }.use { mapper.readValue(it, mapType) }

    /**
     * An exception thrown inside the try block becomes a diagnostic and leaves exitCode null, and
     * a result is still returned with whatever reports and log exist.
     */
    fun run(configPath: String, filter: String?): TestRunResult {
        val runId = UUID.randomUUID().toString()
        val startedAt = Instant.now()
        val configFile = File(configPath).absoluteFile.canonicalFile
        // Hashed before the run; null when the path names no file. For configPath "",
        // File("").absoluteFile is the working directory, which is not a file, so identity is
        // null; the blank-path check then fails first and supplies the message.
        val identity = configFile.takeIf(File::isFile)?.let(ConfigFileIdentity::sha256)
        val runDirectory = Files.createTempDirectory("ralraro-mcp-run-").toFile()
        val reportDirectory = File(runDirectory, "reports")
        val logFile = File(runDirectory, "run.log")
        val warnings = mutableListOf<String>()
        val diagnostics = mutableListOf<String>()
        var exitCode: Int? = null
        try {
            require(configPath.isNotBlank()) { "configPath must be a non-empty path." }
            require(identity != null) { "${configFile.path} is not a readable configuration file." }
            // The user's config is copied before any edit, so prepareMcpRun and setFilter change
            // only the copy; prepareMcpRun is given the original folder so that relative paths
            // still resolve.
            val runConfig = File(runDirectory, "ralraro.yaml").also { configFile.copyTo(it) }
            RalraroConfigEditor(runConfig).prepareMcpRun(configFile.parentFile, reportDirectory)
            // setFilter returns a message or null; only a non-null message is kept, as a warning.
            filter?.let { RalraroConfigEditor(runConfig).setFilter(FilterTarget.SystemUnderTest, it)?.let(warnings::add) }
            // exitCode is set only when runTests returns, so a null exitCode marks a run that did
            // not complete.
            exitCode = withOutputTo(logFile) { runTests(runConfig) }
        } catch (exception: Exception) {
            diagnostics += exception.message ?: exception.javaClass.simpleName
        }
        // Reports are inventoried even after a failure, since a run that threw may still have
        // written some; inventory is null when no reports folder was created.
        val inventory = reportDirectory.takeIf(File::isDirectory)?.let { ReportInspector.inventory(it.toPath(), "test", "sut") }
        val log = logFile.takeIf(File::isFile)?.readLines().orEmpty()
        // verified needs reportable reports whose failures agree with the exit code: exit 0 with 0
        // failed or exit 1 with 2 failed gives true; exit 0 with 3 failed or exit 1 with 0 failed
        // gives false. A 25-line log yields its last 20 lines with logTruncated set to true.
        return TestRunResult(
            operation = "run_tests",
            runId = runId,
            configPath = configFile.path,
            configIdentity = identity,
            reportDirectory = reportDirectory.path,
            startedAt = startedAt,
            finishedAt = Instant.now(),
            exitCode = exitCode,
            inventory = inventory,
            diagnostics = diagnostics + inventory?.diagnostics.orEmpty(),
            warnings = warnings,
            logSummary = log.takeLast(LOG_SUMMARY_LINES).joinToString("\n"),
            logPath = logFile.takeIf(File::isFile)?.path,
            logTruncated = log.size > LOG_SUMMARY_LINES,
            verified = inventory?.isReportable == true && (exitCode == 0) == (inventory.failedTests == 0),
            scope = "systemUnderTest",
            requestedFilter = filter,
            effectiveFilter = filter.takeIf { exitCode != null },
            executionError = exitCode == null,
        )
    }

    /**
     * The config file path in Configuration is process-wide; the finally block puts back the
     * previous value, even when the command throws, so later users in the same process do not see
     * the run's copy.
     */
    private fun runTests(config: File): Int {
        val previous = Configuration.getConfigFilePath()
        return try {
            ContractTestCommand(InsightsReportOptionsWithConfig().apply { configPath = config.path }).call()
        } finally {
            Configuration.setConfigFilePath(previous)
        }
    }

    // The console printer writes to System.out, so the run's output is caught there; the MCP stream keeps its own.
    private fun <T> withOutputTo(file: File, block: () -> T): T {
        // System.out is restored in the finally block before use closes the log stream; autoflush
        // writes each println to the file as it happens.
        val previous = System.out
        return PrintStream(file.outputStream(), true).use { log ->
            System.setOut(log)
            try {
                block()
            } finally {
                System.setOut(previous)
            }
        }
    }

    private companion object {
        /**
         * The number of trailing log lines returned as logSummary.
         */
        const val LOG_SUMMARY_LINES = 20
    }
}
