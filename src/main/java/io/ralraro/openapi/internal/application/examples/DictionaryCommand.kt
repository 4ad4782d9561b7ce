/*
 * The examples dictionary command: collects the values of a specification's examples (inline,
 * unless ignored, and external) by field name or dotted body path, and writes them as a JSON
 * object to --dictionary, or to <spec-file-name>_dictionary.json beside the specification. The
 * first value met for a name wins. generate and fix read such a file through --dictionary.
 */
package io.ralraro.openapi.internal.application.examples

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.internal.domain.examples.actions.ExampleFiles
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(name = "dictionary", mixinStandardHelpOptions = true, description = ["Generate a dictionary of values from the examples"])
class DictionaryCommand(@field:CommandLine.Mixin private val options: ExamplesOptions = ExamplesOptions()) : Callable<Int> {
    override fun call(): Int {
        RalraroOpenAPICommand.configureLogger(options.debug)
        val config = loadRalraroConfigIfAvailableElseDefault()
        val feature = try {
            parseContractFileToFeature(options.specFile, options.lenient)
        } catch (e: Exception) {
            logger.log("Could not load ${options.specFile.path}: ${e.message}")
            return 1
        }
        val dirs = options.examplesDir?.let(::listOf) ?: ExampleModule(config).getExamplesDirPaths(options.specFile)
        val external = dirs.filter { it.isDirectory }.flatMap { dir -> dir.walk().filter { it.isFile && it.extension == "json" }.sorted().toList() }
            .mapNotNull { runCatching { ScenarioStub.readFromFile(it) }.getOrNull() }
        val inline = if (config.ignoreInlineExamples) emptyList() else feature.inlineNamedStubs.map { it.stub }
        val values = mutableMapOf<String, Value>()
        (inline + external).forEach { stub ->
            val scenario = feature.scenarios.firstOrNull { it.matchesPathStructureAndMethod(stub.request) }
            val requestValues = scenario?.let { ExampleFiles.requestValues(it, stub.request) } ?: ExampleFiles.leaves(stub.request.body)
            (requestValues + ExampleFiles.leaves(stub.response.body)).forEach { (name, value) -> values.putIfAbsent(name, value) }
        }
        val out = options.dictionaryFile ?: options.specFile.absoluteFile.resolveSibling("${options.specFile.nameWithoutExtension}_dictionary.json")
        out.writeText(JSONObjectValue(values.toSortedMap()).toStringLiteral())
        logger.log("Dictionary of ${values.size} value(s) written to ${out.path}")
        return 0
    }
}
