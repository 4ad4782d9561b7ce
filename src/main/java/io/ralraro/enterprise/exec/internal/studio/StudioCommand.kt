/*
 * `studio-server`: runs the Studio server (proxy, example edits and session channels over HTTP) on
 * --host and --port until the program stops. The proxy's data directory is resolved against the
 * working directory, and --proxy-port-range limits the ports a proxy may use.
 */
package io.ralraro.enterprise.exec.internal.studio

import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.server.StudioServer
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Command(name = "studio-server", mixinStandardHelpOptions = true, description = ["Run the Ralraro Studio server and its HTTP API"])
class StudioCommand : Callable<Int> {
    @Option(names = ["--host"], description = ["Host to listen on (default: localhost)"])
    var host: String = "localhost"

    @Option(names = ["--port"], description = ["Port to listen on (default: 9100)"])
    var port: Int = 9100

    @Option(names = ["--data-dir"], description = ["Folder for proxy recordings, relative to the working directory"])
    var dataDirectory: String? = null

    @Option(names = ["--proxy-port-range"], description = ["Ports a proxy may use, as from-to"])
    var proxyPortRange: String? = null

    @Option(names = ["-c", "--config"], description = ["Configuration file (default: ralraro.yaml, when present)"])
    var config: String? = null

    override fun call(): Int {
        val server = StudioServer(host, port, File(".").canonicalFile, dataDirectory, proxyPortRange, loadRalraroConfigIfAvailableElseDefault(config))
        Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
        logger.log("Studio server on http://$host:$port")
        server.start(wait = true)
        return 0
    }
}
