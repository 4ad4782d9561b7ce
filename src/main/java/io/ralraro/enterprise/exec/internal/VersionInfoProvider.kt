/*
 * Supplies picocli's version text as two lines: the Enterprise version first, then the Core
 * version.
 */
package io.ralraro.enterprise.exec.internal

import io.ralraro.enterprise.core.VersionInfo
import picocli.CommandLine

class VersionInfoProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> = arrayOf(
        "Ralraro Enterprise ${VersionInfo.describe()}",
        "Ralraro Core ${io.ralraro.ralraro.core.VersionInfo.describe()}"
    )
}
