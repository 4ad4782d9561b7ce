/*
 * Holds a process-wide mutable override for the config file name, which configFileName returns in
 * place of the Ralraro default.
 */
package io.ralraro.graphql.config

import io.ralraro.core.configFileName as defaultConfigFileName

class ConfigFileOverride {
    companion object {
        var configFileOverride: String? = null

        // Falls back to the default Ralraro config file name when no override is set
        fun configFileName(): String = configFileOverride ?: defaultConfigFileName
    }
}
