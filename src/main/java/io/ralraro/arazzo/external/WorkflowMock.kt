/*
 * Runs an Arazzo workflow mock from code. start initializes the Ralraro lifecycle, loads
 * settings from the config and spec file, loads the mock spec with its optional input file, then
 * builds and starts a Runner and keeps it in an atomic reference. isReady and close read that
 * reference, so before start they return false or do nothing.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.handler.LoadedArazzoMockSpec
import io.ralraro.arazzo.internal.handler.Runner
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.RalraroConfig
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.license.core.Executor
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class WorkflowMock(
    private val specFile: File,
    private val inputFile: File?,
    private val listeners: List<WorkFlowMockHook>,
    private val ralraroConfig: RalraroConfig,
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar
): Closeable {
    private val runner: AtomicReference<Runner?> = AtomicReference(null)

    fun start() {
        RalraroLifecycle.initialize(Executor.PROGRAMMATIC)
        // Settings must be loaded first because the spec loader takes them as an argument.
        val settings = SettingsLoader.forStub(ralraroConfig, specFile)
        val spec = LoadedArazzoMockSpec.Loader.load(specFile, inputFile, settings)
        // createRunner starts the runner before it is stored, so isReady only ever sees a started
        // runner.
        runner.getAndUpdate { createRunner(spec) }
    }

    fun isReady(): Boolean {
        return runner.get()?.ready() ?: false
    }

    override fun close() {
        runner.get()?.close()
    }

    private fun createRunner(spec: LoadedArazzoMockSpec): Runner {
        return Runner(
            listOf(spec),
            listeners,
            shutdownRegistrar
        ). also { it.start() }
    }
}
