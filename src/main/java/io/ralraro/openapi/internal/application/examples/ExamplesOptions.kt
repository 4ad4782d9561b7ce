/*
 * Collects the command-line options shared by the commands that mix it in, such as fix. specFile
 * is a required option, so picocli rejects a run without it. examplesDir and dictionaryFile stay
 * null when omitted; callers then derive the examples directories or leave the dictionary property
 * unset.
 */
package io.ralraro.openapi.internal.application.examples

import picocli.CommandLine
import java.io.File

class ExamplesOptions {
    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    lateinit var specFile: File

    @CommandLine.Option(names = ["--examples-dir", "--examples"], required = false, description = ["Examples directory Path, defaults to <spec-file-name>_examples"])
    var examplesDir: File? = null

    @CommandLine.Option(names = ["--dictionary"], required = false, description = ["Dictionary File Path, defaults to <spec-file-name>_dictionary.json"])
    var dictionaryFile: File? = null

    @CommandLine.Option(names = ["--lenient"], required = false, description = ["Parse the OpenAPI Specification with leniency"])
    var lenient: Boolean = false

    @CommandLine.Option(names = ["--debug"], description = ["Debug logs"])
    var debug: Boolean = false
}
