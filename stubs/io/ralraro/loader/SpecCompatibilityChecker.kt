/* Stand-in for the outside library io.ralraro.loader (SpecCompatibilityChecker): written from this project's callers,
 * called members only. Tells a loader which files a protocol reads as specifications and which as examples. */
package io.ralraro.loader

import io.ralraro.core.RalraroConfig
import java.io.File

interface SpecCompatibilityChecker {
    fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean

    fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean
}
