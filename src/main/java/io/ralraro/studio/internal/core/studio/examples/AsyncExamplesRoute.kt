/*
 * GET /examples/async?specFile=...: the externalised examples of an AsyncAPI spec as its examples
 * session finds them. Each example lists the runs it is a candidate for (its sources: test, mock),
 * its messages, its parse issues and whether it can be imported into the spec.
 */
package io.ralraro.studio.internal.core.studio.examples

import io.ktor.server.application.call
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ralraro.async.ExecutionMode
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.externalexamples.ExampleWithSources
import io.ralraro.studio.internal.core.studio.externalexamples.ExampleWithSourcesBuilder
import io.ralraro.studio.internal.core.studio.proxy.resolveSpecFile
import java.io.File

internal fun ExamplesSession.examplesWithSources(): List<ExampleWithSources> {
    val candidates = listOf(ExecutionMode.TEST, ExecutionMode.MOCK).associateWith { mode ->
        ExternalisedExample.getCandidateExampleFiles(specFile, mode).map { it.canonicalFile }.toSet()
    }
    return specFiles.map { file ->
        val results = candidates.filterValues { file in it }.keys.map { mode -> mode to ExternalisedExample.parseExample(file.readText(), file, mode) }
        val first = results.firstOrNull()?.second ?: ExternalisedExample.parseExample(file.readText(), file, ExecutionMode.NONE)
        val builder = ExampleWithSourcesBuilder(file, first.name, first.operations, first.example, first.parseIssues, LinkedHashSet())
        results.forEach { (mode, result) -> builder.addResult(result, mode.name.lowercase()) }
        builder.build()
    }
}

fun Route.registerAsyncExamplesRoute() {
    get("/async") {
        val path = call.request.queryParameters["specFile"] ?: throw BadRequestException("specFile is required")
        val session = ExamplesSession(resolveSpecFile(File(path)).unwrapOrContractException())
        // Reading the spec first turns a document that is not AsyncAPI into a 400.
        session.executionConfig
        call.respond(session.examplesWithSources().map { example ->
            mapOf(
                "file" to example.file.path,
                "name" to example.name,
                "sources" to example.sources,
                "operations" to example.operations.map { mapOf("action" to it.action.value, "channel" to it.channel) },
                "parseIssues" to example.parseIssues,
                "importable" to (example.example?.let { session.checkImportability(it).isSuccess() } ?: false),
            )
        })
    }
}
