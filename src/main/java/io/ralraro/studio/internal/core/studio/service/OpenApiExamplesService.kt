/*
 * The studio's OpenAPI example edits. fixExamples fixes each JSON example in the spec's example
 * directories (a failure is reported per file). updateExample writes new content to an example file
 * that lies in one of those directories, then checks it against the spec: against the spec's bundled
 * copy (the file of the same name in the bundled specs folder) when the studio holds one.
 */
package io.ralraro.studio.internal.core.studio.service

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.internal.domain.examples.actions.ApiInformation
import io.ralraro.openapi.internal.domain.examples.actions.FixResult
import io.ralraro.openapi.internal.domain.examples.actions.FixStatus
import io.ralraro.studio.internal.core.studio.dto.FixedExample
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesFixRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesFixResponse
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesUpdateResponse
import java.io.File

class OpenApiExamplesService(private val config: RalraroConfig) {
    fun fixExamples(specFile: File, request: OpenApiExamplesFixRequest, workingDirectory: String): OpenApiExamplesFixResponse {
        val feature = parseContractFileToFeature(specFile, request.lenient)
        val fixer = ApiInformation(ExampleValidationModule(config), request.lenient)
        val results = ExampleModule(config).getExamplesDirPaths(specFile).flatMap { directory ->
            directory.walk().filter { it.isFile && it.extension == "json" }.map { file ->
                val result = runCatching { fixer.fix(feature, file) }.getOrElse { FixResult(FixStatus.FAILED, file.name, it) }
                FixedExample(file.relativeToOrSelf(File(workingDirectory).absoluteFile).path, result.status.name, result.error?.let(::exceptionCauseMessage))
            }.toList()
        }
        return OpenApiExamplesFixResponse(results)
    }

    fun updateExample(specFile: File, workingDirectory: String, exampleId: String, exampleContent: String, bundledSpecsFile: File): OpenApiExamplesUpdateResponse {
        val file = File(workingDirectory).resolve(exampleId).canonicalFile
        require(ExampleModule(config).getExamplesDirPaths(specFile).any { file.startsWith(it.canonicalFile) && file != it.canonicalFile }) {
            "Example $exampleId is not in an examples directory of ${specFile.name}"
        }
        parsedJsonValue(exampleContent)
        file.parentFile.mkdirs()
        file.writeText(exampleContent)
        val error = runCatching {
            val example = ScenarioStub.readFromFile(file)
            parseContractFileToFeature(bundledSpecsFile.resolve(specFile.name).takeIf { it.isFile } ?: specFile).matchingStub(example.request, example.response)
        }.exceptionOrNull()?.let(::exceptionCauseMessage)
        return OpenApiExamplesUpdateResponse(exampleId, file.path, error == null, error)
    }
}
