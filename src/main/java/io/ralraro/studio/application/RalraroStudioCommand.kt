/*
 * `studio`: starts Ralraro Studio as this build has it, the Studio server with its HTTP API, through
 * the same options and start as `studio-server`. The Studio's browser UI is not bundled, which the
 * command says once before the server starts.
 */
package io.ralraro.studio.application

import io.ralraro.core.log.logger
import io.ralraro.enterprise.exec.internal.studio.StudioCommand
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import java.util.concurrent.Callable

@Command(name = "studio", mixinStandardHelpOptions = true, description = ["Start Ralraro Studio: its server and HTTP API (the browser UI is not bundled)"])
class RalraroStudioCommand : Callable<Int> {
    @Mixin
    val server = StudioCommand()

    override fun call(): Int {
        logger.log("The Ralraro Studio browser UI is not bundled with this build; starting the Studio server and its HTTP API.")
        return server.call()
    }
}
