/*
 * Loads an Arazzo mock spec from disk and bundles the validated spec file, its input file, the
 * converter, the built specification and the generated step examples. load must resolve the spec
 * file first, because the default input file name comes from the canonical spec name. Every
 * resolve step throws ContractException when a file is missing or unusable.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.examples.ExampleGenerator
import io.ralraro.arazzo.internal.examples.StepExample
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import io.ralraro.core.pattern.ContractException
import java.io.File

internal data class LoadedArazzoMockSpec(
    val id: String,
    val specFile: File,
    val inputFile: File,
    val displayName: String,
    val feature: WorkflowResolver,
    val specification: ArazzoConverter,
    val examples: List<StepExample<Step2>>
) {
    companion object Loader {
        fun load(
            specFile: File,
            inputFile: File? = null,
            settingsLoader: SettingsLoader
        ): LoadedArazzoMockSpec {
            val specFile = resolveSpecFile(specFile)
            val inputFile = resolveInputFile(specFile, inputFile)
            val settings = settingsLoader.load(specFile)
            val converter = ArazzoConverter.createValidated(specFile, settings, inputFile, settingsLoader)
            val specification = converter.buildSpecification()
            val examples = ExampleGenerator(specification, inputFile).generate()

            // id is the canonical path, so the same spec reached through different relative paths
            // gets the same id.
            return LoadedArazzoMockSpec(
                specFile = specFile,
                inputFile = inputFile.canonicalFile,
                displayName = specFile.nameWithoutExtension,
                feature = specification,
                id = specFile.canonicalPath,
                specification = converter,
                examples = examples,
            )
        }

        // Defaults to "<spec name>_input.json" next to the spec file
        fun resolveInputFile(specFile: File, inputFile: File?): File {
            // nameWithoutExtension drops only the last extension, so orders.arazzo.yaml defaults
            // to orders.arazzo_input.json in the same directory.
            val resolvedInputFile = inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")
            // An explicitly given file must exist too, and the error shows its canonical path.
            return resolvedInputFile.takeIf { it.exists() }?.canonicalFile ?: throw ContractException("Input file not found at ${resolvedInputFile.canonicalPath}")
        }

        fun resolveSpecFile(specFile: File): File {
            // Canonicalising first makes the checks and messages use the resolved path.
            val specFile = specFile.canonicalFile

            if (!specFile.exists()) throw ContractException("Arazzo Spec file not found at ${specFile.absolutePath}")
            if (!specFile.isFile) throw ContractException("Arazzo Spec file is not a file at ${specFile.absolutePath}")
            if (!specFile.canRead()) throw ContractException("Arazzo Spec file is not readable at ${specFile.absolutePath}")
            // The suffix test runs on the whole path, so a name such as orders.arazzo.yml passes,
            // and the checks run from missing file to wrong name so the first failure explains the
            // problem.
            if (!specFile.path.endsWith("arazzo.json") && !specFile.path.endsWith("arazzo.yaml") && !specFile.path.endsWith("arazzo.yml")) throw ContractException("Arazzo Spec file does not end with arazzo json or yaml at ${specFile.absolutePath}")

            return specFile
        }
    }
}
