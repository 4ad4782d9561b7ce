/* Stand-in for the outside library's application package (ExamplesCommand): written from this project's callers,
 * called members only. `examples validate`: each external example of the specification (from --examples-dir, else the
 * folders of ExampleModule) must match one of its operations, and so must each inline example unless inline examples
 * are ignored; the hooks run after loading static examples then see the examples. Exit 1 when any check fails. */
package application

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.mock.ScenarioStub
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

class ExamplesCommand {
    class Validate : Callable<Int> {
        @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
        lateinit var specFile: File

        @CommandLine.Option(names = ["--examples-dir", "--examples"], description = ["Examples directory, defaults to <spec-file-name>_examples"])
        var examplesDir: File? = null

        @CommandLine.Option(names = ["--lenient"], description = ["Parse the specification with leniency"])
        var lenient: Boolean = false

        override fun call(): Int {
            val config = loadRalraroConfigIfAvailableElseDefault()
            val feature = try {
                parseContractFileToFeature(specFile, lenient)
            } catch (e: Exception) {
                logger.log("Could not load ${specFile.path}: ${e.message}")
                return 1
            }
            val dirs = examplesDir?.let(::listOf) ?: ExampleModule(config).getExamplesDirPaths(specFile)
            val files = dirs.filter { it.isDirectory }.flatMap { dir -> dir.walk().filter { it.isFile && it.extension == "json" }.sorted().toList() }
            val examples = mutableListOf<ScenarioStub>()
            val externalFailures = files.count { file ->
                val failure = runCatching { ScenarioStub.readFromFile(file).also { feature.matchingStub(it.request, it.response); examples += it } }.exceptionOrNull()
                failure?.let { logger.log("Example ${file.path} is invalid:\n${(it as? ContractException)?.report() ?: it.message}\n") }
                failure != null
            }
            val inlineFailures = if (config.ignoreInlineExamples) 0 else feature.inlineNamedStubs.count { named ->
                val failure = runCatching { feature.matchingStub(named.stub.request, named.stub.response) }.exceptionOrNull()
                failure?.let { logger.log("Inline example ${named.name} is invalid:\n${(it as? ContractException)?.report() ?: it.message}\n") }
                failure != null
            }
            val hookFailure = runCatching { LifecycleHooks.afterLoadingStaticExamples.call(feature, examples) }.exceptionOrNull()
            hookFailure?.let { logger.log((it as? ContractException)?.report() ?: it.message.orEmpty()) }
            logger.log("${files.size - externalFailures} of ${files.size} example file(s) are valid")
            return if (externalFailures + inlineFailures == 0 && hookFailure == null) 0 else 1
        }
    }
}
