/*
 * Runs the body of a config update command: 0 when it completes; a rejected update
 * (IllegalArgumentException) is printed as an error and gives exit code 1.
 */
package io.ralraro.enterprise.exec.internal.config

import picocli.CommandLine

internal fun execute(commandSpec: CommandLine.Model.CommandSpec, block: () -> Unit): Int = try {
    block()
    CommandLine.ExitCode.OK
} catch (exception: IllegalArgumentException) {
    commandSpec.commandLine().err.println("ERROR: ${exception.message}")
    CommandLine.ExitCode.SOFTWARE
}
