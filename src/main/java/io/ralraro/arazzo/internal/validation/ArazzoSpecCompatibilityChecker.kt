/*
 * Tells the shared loader which files are Arazzo specifications by file name suffix alone, without
 * reading their content, and never accepts any file as an example.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.core.RalraroConfig
import io.ralraro.loader.SpecCompatibilityChecker
import java.io.File

internal class ArazzoSpecCompatibilityChecker : SpecCompatibilityChecker {
    override fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean {
        return isArazzoFile(file)
    }

    override fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean = false

    /**
     * The suffix match is case-sensitive: pets.arazzo.yaml qualifies, but pets.ARAZZO.yaml does
     * not.
     */
    private fun isArazzoFile(file: File): Boolean {
        val path = file.path
        return path.endsWith(".arazzo.yaml") || path.endsWith(".arazzo.yml") || path.endsWith(".arazzo.json")
    }
}
