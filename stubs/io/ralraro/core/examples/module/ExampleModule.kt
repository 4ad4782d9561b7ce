/* Stand-in for the outside library io.ralraro.core.examples.module: written from this project's callers, called members
 * only. Where the external examples of a specification are kept. */
package io.ralraro.core.examples.module

import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.v3.RalraroConfigV3Impl
import java.io.File

class ExampleModule(private val config: RalraroConfig) {
    /** The example folders the config gives the services of [specFile], then the folder <spec name>_examples beside it. */
    fun getExamplesDirPaths(specFile: File): List<File> {
        val configured = (config as? RalraroConfigV3Impl)?.examplesDirsFor(specFile).orEmpty()
        val besideSpec = specFile.absoluteFile.resolveSibling("${specFile.nameWithoutExtension}_examples")
        return (configured + besideSpec).distinctBy { it.canonicalPath }
    }
}

/** What example validation reads from the config. */
class ExampleValidationModule(val ralraroConfig: RalraroConfig) {
    val exampleModule: ExampleModule = ExampleModule(ralraroConfig)
}
