/*
 * Runs an Arazzo workflow mock from the command line. Each given specification is loaded with its
 * input file "<spec name>_input.json" beside it and the stub settings of the Ralraro config, and
 * one Runner serves them all until the command is closed. Any exception while starting is logged
 * and turned into a failure code, as in ArazzoTestCommand.
 */
package io.ralraro.arazzo.internal.commands

import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.handler.LoadedArazzoMockSpec
import io.ralraro.arazzo.internal.handler.Runner
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownTask
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.license.core.cli.Category
import io.ralraro.stub.RalraroMockRunner
import kotlinx.coroutines.future.await
import picocli.CommandLine.Command
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch

@Command(
    name = "mock",
    mixinStandardHelpOptions = true,
    description = ["Mock the steps of one or more arazzo specifications"]
)
@Category(CATEGORY)
class ArazzoMockCommand(private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar) : RalraroMockRunner {
    @Parameters(description = ["Arazzo contract file paths"], arity = "0..*")
    var contractPaths = emptyList<String>()

    private var runner: Runner? = null
    private val ready = CompletableFuture<Unit>()
    private val stopped = CountDownLatch(1)

    fun start() {
        val config = loadRalraroConfigIfAvailableElseDefault()
        val specs = contractPaths.map { path ->
            val specFile = File(path)
            LoadedArazzoMockSpec.Loader.load(specFile, null, SettingsLoader.forStub(config, specFile))
        }
        runner = Runner(specs, emptyList(), shutdownRegistrar).also { it.start() }
    }

    override fun call(): Int {
        try {
            start()
            ready.complete(Unit)
        } catch (e: Exception) {
            ready.completeExceptionally(e)
            logger.log(e)
            close()
            return ExitCode.FAILURE.code
        }
        shutdownRegistrar.register(ShutdownTask("arazzo-mock", CoreShutdownIntent.GENERAL) { close() }).use { stopped.await() }
        return ExitCode.SUCCESS.code
    }

    override suspend fun checkReadiness() = ready.await()

    override fun close() {
        runner?.close()
        ready.completeExceptionally(IllegalStateException("The arazzo mock was closed"))
        stopped.countDown()
    }
}
