/*
 * Finds the linter config file for a run. With a config repository URL the repository is fetched
 * into <working directory>/.ralraro-linter and the config path is taken inside it; otherwise the
 * given path (which must exist) or else ralraro-linter.yaml or .yml in the working directory; null
 * when there is none.
 */
package io.ralraro.linter.internal.a.b

import java.nio.file.Files
import java.nio.file.Path

object ConfigResolver {
    fun resolve(workingDirectory: Path, configPathOption: String?, configRepoUrl: String?): Path? =
        resolveConfigPath(workingDirectory, configPathOption, configRepoUrl)

    fun resolveConfigPath(workingDirectory: Path, configPathOption: String?, configRepoUrl: String?): Path? {
        if (configRepoUrl != null) {
            return ConfigRepoFetcher.fetch(configRepoUrl, configPathOption, workingDirectory.resolve(".ralraro-linter")).configFile
        }
        if (configPathOption != null) {
            return workingDirectory.resolve(configPathOption).normalize().takeIf(Files::isRegularFile)
                ?: throw IllegalArgumentException("Config file '$configPathOption' was not found.")
        }
        return listOf("ralraro-linter.yaml", "ralraro-linter.yml").map(workingDirectory::resolve).firstOrNull(Files::isRegularFile)
    }
}
