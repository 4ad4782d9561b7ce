/*
 * A protocol's mock plug-in for the mock and run-suite commands and the JUnit entry: it takes the
 * command's arguments, says whether its contracts or its config apply, and builds the mock runner
 * that serves them. start runs once the runners exist and close when the command ends.
 */
package io.ralraro.enterprise.internal

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.stub.RalraroMockRunner
import java.util.concurrent.Callable

interface MockCommand : ContractPathSelector {
    // Runs the plug-in's own command line with these arguments.
    fun toCallable(arguments: List<String>): Callable<Int>

    // A null config path leaves the runner's own default in place.
    fun createMockRunner(
        configFilePath: String? = null,
        shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
    ): RalraroMockRunner

    fun createMockRunnerWithArguments(
        configFilePath: String?,
        positionalArguments: List<String>,
        otherArguments: List<String>,
        shutdownRegistrar: ShutdownRegistrar,
    ): RalraroMockRunner = createMockRunner(configFilePath, shutdownRegistrar)

    // The arguments parsed onto the runner: by default the contract paths and then the rest.
    fun resolveArguments(positionalArguments: List<String>, otherArguments: List<String>): List<String> =
        positionalArguments + otherArguments

    // Every plug-in sees the arguments before any is selected; it may reject them by throwing.
    fun runWithArguments(configFilePath: String, positionalArguments: List<String>, otherArguments: List<String>) {}

    fun areValidContractPaths(paths: List<ContractPathData>, explicitPaths: Boolean): Boolean = anyMatches(paths, explicitPaths)

    // Whether the config alone asks for this mock when no contract path was given.
    fun hasValidConfig(configFilePath: String): Boolean = false

    fun start() {}

    fun close() {}
}

typealias MockCommandPlugin = MockCommand
