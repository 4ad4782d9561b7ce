/*
 * Groups the picocli options that describe one named dependency: a required name and specification
 * file, plus an optional OpenAPI base URL and Kafka server settings. The server help text asks
 * users to keep each group's flags contiguous on the command line, so the flags for one dependency
 * stay together.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File

import picocli.CommandLine

internal class NamedDependencyOptions {
    @CommandLine.Option(
        names = ["--dependency-name"],
        required = true,
        description = ["Stable component and service name. Use letters, digits, '_' or '-', starting with a letter."],
        paramLabel = "<name>"
    )
    /**
     * lateinit because picocli assigns it after construction; required = true makes parsing fail
     * before it can be read unset.
     */
    lateinit var name: String

    @CommandLine.Option(
        names = ["--dependency-specification"],
        required = true,
        description = ["Readable local OpenAPI or AsyncAPI specification for this named dependency."],
        paramLabel = "< file>"
    )
    lateinit var specification: File

    @CommandLine.Option(
        names = ["--dependency-base-url"],
        description = ["Optional OpenAPI base URL for this named dependency."],
        paramLabel = "<url>"
    )
    /**
     * Stays null when the flag is omitted.
     */
    var baseUrl: String? = null

    @CommandLine.Option(
        names = ["--dependency-server"],
        description = ["Kafka server address for this named dependency. Keep each named group contiguous."],
        paramLabel = "<host:port>"
    )
    var server: String? = null

    @CommandLine.Option(
        names = ["--dependency-protocol"],
        description = ["Kafka protocol override; required with --dependency-server and --dependency-server-type for serverless AsyncAPI."],
        paramLabel = "<kafka>"
    )
    /**
     * Per its help text, needed together with server and server type only for serverless AsyncAPI.
     */
    var serverProtocol: String? = null

    @CommandLine.Option(
        names = ["--dependency-server-type"],
        description = [DEPENDENCY_SERVER_TYPE_DESCRIPTION],
        paramLabel = "<type>"
    )
    /**
     * Shares DEPENDENCY_SERVER_TYPE_DESCRIPTION so the accepted values (stateful or stateless for
     * OpenAPI, in-memory or external for Kafka) read the same wherever it is used.
     */
    var serverType: String? = null
}
