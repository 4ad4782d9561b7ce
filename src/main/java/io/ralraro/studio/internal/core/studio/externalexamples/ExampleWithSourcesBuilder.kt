/*
 * Collects the results for one example file that is reached from several sources, then freezes
 * them into an ExampleWithSources. Callers pass each result to addResult and call build once every
 * source has been added.
 */
package io.ralraro.studio.internal.core.studio.externalexamples

import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExampleFileResult
import io.ralraro.async.example.ExternalisedExampleOperation
import io.ralraro.async.example.ExternalisedExampleParseIssue
import java.io.File
import java.util.LinkedHashSet

internal data class ExampleWithSourcesBuilder(
    val file: File,
    var name: String,
    var operations: List<ExternalisedExampleOperation>,
    var example: ExternalisedExample?,
    var parseIssues: List<ExternalisedExampleParseIssue>,
    val sources: LinkedHashSet<String>,
) {
    // Every source is recorded; only the first result that carries an example fills in the details.
    fun addResult(result: ExternalisedExampleFileResult, source: String) {
        // The LinkedHashSet drops a repeated source and keeps first-seen order, so build lists
        // each source once in the order it arrived.
        sources.add(source)
        // Once an example is set, later results never overwrite it, even if they bring a different
        // name or different parse issues.
        if (example == null && result.example != null) {
            name = result.name
            operations = result.operations
            example = result.example
            parseIssues = result.parseIssues
        }
    }

    fun build(): ExampleWithSources =
        ExampleWithSources(
            file = file,
            name = name,
            operations = operations,
            example = example,
            parseIssues = parseIssues,
            sources = sources.toList(),
        )
}
