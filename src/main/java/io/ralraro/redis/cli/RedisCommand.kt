/*
 * Connects a Redis mock to the mock command framework. Command-line calls run a fresh runner
 * through picocli. Programmatic callers instead get a runner that has already been started with
 * the given config path and shutdown registrar.
 */
package io.ralraro.redis.cli

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.enterprise.internal.MockCommand
import io.ralraro.redis.internal.client.mock.RedisMockRunner
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class RedisCommand : MockCommand, RedisCommandSupport {
    override fun createCommandLine() = CommandLine(RedisMockRunner())

    override fun toCallable(arguments: List<String>): Callable<Int> {
        return Callable {
            // Unmatched arguments are allowed rather than rejected, and the callable returns
            // picocli's exit code.
            createCommandLine()
                .setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray())
        }
    }

    override fun createMockRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner =
        RedisMockRunner(shutdownRegistrar).apply { this.start(configFilePath) }

    // From the mock command: its files, --host and --port are parsed onto the runner before it starts listening.
    override fun createMockRunnerWithArguments(
        configFilePath: String?,
        positionalArguments: List<String>,
        otherArguments: List<String>,
        shutdownRegistrar: ShutdownRegistrar,
    ): RalraroMockRunner = RedisMockRunner(shutdownRegistrar).apply {
        CommandLine(this).setUnmatchedArgumentsAllowed(true).parseArgs(*(positionalArguments + otherArguments).toTypedArray())
        start(configFilePath)
    }
}
