/*
 * `studio`: the entry to Ralraro Studio, the browser UI host. The UI program is not part of this
 * build, so the command says so and points at `studio-server`, which runs the Studio's server and
 * its HTTP API.
 */
package io.ralraro.studio.application

import io.ralraro.core.log.logger
import picocli.CommandLine.Command
import java.util.concurrent.Callable

@Command(name = "studio", mixinStandardHelpOptions = true, description = ["Start Ralraro Studio (its UI is not part of this build)"])
class RalraroStudioCommand : Callable<Int> {
    override fun call(): Int {
        logger.log("The Ralraro Studio UI is not part of this build. Run `studio-server` to start the Studio server and its HTTP API.")
        return 1
    }
}
