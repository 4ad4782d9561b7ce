/*
 * An immutable record of one example file: its parsed name, operations, optional example and parse
 * issues, plus every source string under which that file was seen.
 */
package io.ralraro.studio.internal.core.studio.externalexamples

import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExampleOperation
import io.ralraro.async.example.ExternalisedExampleParseIssue
import java.io.File

internal data class ExampleWithSources(
    val file: File,
    val name: String,
    val operations: List<ExternalisedExampleOperation>,
    val example: ExternalisedExample?,
    val parseIssues: List<ExternalisedExampleParseIssue>,
    val sources: List<String>,
)
