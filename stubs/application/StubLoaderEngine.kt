/* Stand-in for the outside library's application package (StubLoaderEngine): written from this project's callers,
 * called members only. Loads each OpenAPI contract into a Feature with the external examples that belong to it.
 * External examples are the example files (see ScenarioStub) in the given data folders, in "<spec name>_examples"
 * beside the contract and in the config's example folders.
 * Each example goes to the first feature whose operation accepts it; the others are reported and left out (strict:
 * the load fails). The after-loading-static-examples hooks see each feature with its examples. */
package application

import io.ralraro.core.Feature
import io.ralraro.core.config.v3.RalraroConfigV3Impl
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.mock.ScenarioStub
import java.io.File

class StubLoaderEngine {
    fun loadStubs(contracts: List<ContractPathData>, dataDirs: List<String>, configFilePath: String, strict: Boolean): List<Pair<Feature, List<ScenarioStub>>> {
        val config = loadRalraroConfigIfAvailableElseDefault(configFilePath)
        val features = contracts.map { parseContractFileToFeature(File(it.absolutePath)) }
        val folders = (dataDirs.map(::File) + contracts.flatMap { contract ->
            val spec = File(contract.absolutePath)
            listOf(spec.resolveSibling("${spec.nameWithoutExtension}_examples")) + ((config as? RalraroConfigV3Impl)?.examplesDirsFor(spec).orEmpty())
        }).map { it.canonicalFile }.distinct()
        val examples = folders.filter { it.isDirectory }.flatMap { folder ->
            folder.walkTopDown().filter { it.isFile && it.extension == "json" }.sortedBy { it.path }.mapNotNull { file ->
                runCatching { ScenarioStub.readFromFile(file) }.onFailure { logger.log("Skipping example ${file.path}: ${it.message}") }.getOrNull()
            }.toList()
        }
        val byFeature = examples.groupBy { example ->
            val failures = mutableListOf<String>()
            val owner = features.indexOfFirst { feature ->
                runCatching { feature.matchingStub(example.request, example.response, example.data) }
                    .onFailure { failures += (it as? ContractException)?.report() ?: it.message.orEmpty() }.isSuccess
            }
            if (owner < 0) {
                val message = "Example ${example.filePath} matches no operation:\n${failures.joinToString("\n\n")}"
                if (strict) throw ContractException(message)
                logger.log(message)
            }
            owner
        }
        return features.mapIndexed { index, feature ->
            val stubs = byFeature[index].orEmpty()
            LifecycleHooks.afterLoadingStaticExamples.call(feature, stubs)
            feature to stubs
        }
    }
}
