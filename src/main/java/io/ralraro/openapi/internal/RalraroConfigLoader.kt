/*
 * Loads the Ralraro config at the config path in use, or the default config when that file is
 * absent or cannot be read.
 */
package io.ralraro.openapi.internal

import io.ralraro.core.Configuration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.toRalraroConfig
import java.io.File

object RalraroConfigLoader {
    fun loadRalraroConfig(): RalraroConfig =
        runCatching { File(Configuration.configFilePath).toRalraroConfig() }.getOrElse { RalraroConfig() }
}
