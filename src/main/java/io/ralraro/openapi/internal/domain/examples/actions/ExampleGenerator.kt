/*
 * Writes one external example per selected scenario into the specification's examples folder: a
 * request that the operation accepts and the response the specification gives for it, with values
 * from the dictionary where they fit. The strategy chooses the scenarios with 2xx responses only,
 * or every declared response; the filter narrows them down further. An existing file is kept
 * unless overwrite is set.
 */
package io.ralraro.openapi.internal.domain.examples.actions

import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.server.ScenarioFilter
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.mock.ScenarioStub
import java.io.File

enum class ExampleGenerationStrategy { SUCCESSFUL_RESPONSES, ALL_RESPONSES }

class ExampleGenerator(
    private val exampleModule: ExampleModule,
    private val lenient: Boolean,
    private val strategy: ExampleGenerationStrategy = ExampleGenerationStrategy.SUCCESSFUL_RESPONSES,
) {
    fun generate(specFile: File, filter: ScenarioFilter, overwrite: Boolean): List<File> {
        val feature = parseContractFileToFeature(specFile, lenient)
        val dir = ExampleFiles.examplesDir(exampleModule, specFile)
        val dictionary = ExampleFiles.dictionary()
        val scenarios = filter.filter(feature.scenarios).filter {
            it.status != HttpResponsePattern.DEFAULT_RESPONSE_STATUS && (strategy == ExampleGenerationStrategy.ALL_RESPONSES || it.status in 200..299)
        }.distinctBy { Triple(it.method, it.path, it.status) }
        val written = scenarios.mapNotNull { declared ->
            val scenario = ExampleFiles.withValues(declared, dictionary)
            val request = scenario.generateHttpRequest()
            val response = scenario.httpResponsePattern.generateResponse(scenario.resolver)
            val file = dir.resolve(ExampleFiles.fileName(scenario, request, response.status))
            ExampleFiles.write(file, ScenarioStub(request, response), overwrite).also {
                logger.log(if (it != null) "Example written to ${file.path}" else "Skipping ${file.path} as it already exists")
            }
        }
        logger.log("${written.size} example(s) generated in ${dir.path}")
        return written
    }
}
