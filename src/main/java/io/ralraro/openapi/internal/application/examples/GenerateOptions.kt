/*
 * The options of the examples generate command: the specification (as --spec-file or as the one
 * positional argument, not both), an optional dictionary of values to use, lenient parsing, which
 * responses get examples, filters on the scenarios, and whether existing files are overwritten.
 */
package io.ralraro.openapi.internal.application.examples

import io.ralraro.openapi.internal.domain.examples.actions.ExampleGenerationStrategy
import picocli.CommandLine
import java.io.File

class GenerateOptions {
    @CommandLine.Option(names = ["--spec-file"], description = ["Specification file path"])
    var specFile: File? = null

    @CommandLine.Parameters(index = "0", arity = "0..1", description = ["Specification file path"])
    var positionalSpecFile: File? = null

    @CommandLine.Option(names = ["--debug"], description = ["Debug logs"])
    var debug: Boolean = false

    @CommandLine.Option(names = ["--dictionary"], description = ["Dictionary file of values to use in the examples"])
    var dictionaryFile: File? = null

    @CommandLine.Option(names = ["--lenient"], description = ["Parse the OpenAPI Specification with leniency"])
    var lenient: Boolean = false

    @CommandLine.Option(names = ["--strategy"], description = ["Which responses get examples: \${COMPLETION-CANDIDATES}"])
    var strategy: ExampleGenerationStrategy = ExampleGenerationStrategy.SUCCESSFUL_RESPONSES

    @CommandLine.Option(names = ["--filter-name"], description = ["Only scenarios whose 'METHOD /path -> status' contains one of these comma-separated texts"])
    var filterName: String? = null

    @CommandLine.Option(names = ["--filter-not-name"], description = ["Leave out scenarios whose 'METHOD /path -> status' contains one of these comma-separated texts"])
    var filterNotName: String? = null

    @CommandLine.Option(names = ["--filter-ignore"], description = ["Leave out the operations on these comma-separated path globs"])
    var filterIgnore: String? = null

    @CommandLine.Option(names = ["--overwrite"], description = ["Overwrite existing example files"])
    var overwrite: Boolean = false
}
