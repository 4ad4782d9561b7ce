/*
 * Exports the inline examples of a specification as external example files in its examples
 * folder, one file per example, and gives the folder with the files written.
 */
package io.ralraro.openapi.internal.domain.examples.actions

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.parseContractFileToFeature
import java.io.File

class ActionResult(private val exampleModule: ExampleModule, private val lenient: Boolean) {
    fun export(specFile: File): Pair<File, List<File>> {
        val feature = parseContractFileToFeature(specFile, lenient)
        val dir = ExampleFiles.examplesDir(exampleModule, specFile)
        val files = feature.inlineNamedStubs.map { named ->
            val scenario = feature.scenarios.firstOrNull { it.matchesPathStructureAndMethod(named.stub.request) && it.status == named.stub.response.status }
            val file = dir.resolve(ExampleFiles.fileName(scenario, named.stub.request, named.stub.response.status, named.name))
            ExampleFiles.write(file, named.stub.withName(named.name), overwrite = true)!!
        }
        return dir to files
    }
}
