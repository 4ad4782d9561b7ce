/*
 * Tells a spec loader which files belong to async support. Specifications are checked by
 * AsyncSpecification with output not silenced, and examples by a .json extension alone; the config
 * is ignored in both cases.
 */
package io.ralraro.async.internal.backwardcompatibility

import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.RalraroConfig
import io.ralraro.loader.SpecCompatibilityChecker
import java.io.File

internal class DefaultSpecCompatibilityChecker : SpecCompatibilityChecker {
    override fun isCompatibleSpecification(
        file: File,
        ralraroConfig: RalraroConfig,
    ): Boolean {
        return AsyncSpecification.isCompatibleFile(file, silent = false)
    }

    override fun isCompatibleExample(
        file: File,
        ralraroConfig: RalraroConfig,
    ): Boolean {
        // The comparison is case-sensitive, so "a.JSON" is rejected.
        return file.extension == "json"
    }
}
