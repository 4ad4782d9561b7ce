/* Checks Vault configs: an absolute http(s) URL, a valid port and a token that can be found. */
package io.ralraro.arazzo.internal.config.partial.vault

import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.runtime.vault.VaultConfig
import io.ralraro.core.Result
import java.net.URI

object VaultValidation {
    /**
     * Each config yields up to three failures, for url, port and token, and all of them are
     * flattened into one Result. A URL that URI cannot parse fails through getOrDefault(false).
     * The token is checked only when it is the built-in environment variable name and that
     * variable is unset or blank; a secret written in the config is not checked.
     */
    fun validate(configs: Map<String, VaultConfig>): Result = Result.fromResults(configs.flatMap { (name, config) ->
        listOfNotNull(
            failure(name, "url", "Vault URL '${config.url}' must be an absolute http or https URL")
                .takeUnless { runCatching { URI(config.url).scheme in setOf("http", "https") }.getOrDefault(false) },
            failure(name, "port", "Vault port ${config.port} is out of range")
                .takeIf { config.port != null && config.port !in 1..65535 },
            failure(name, "token", "Vault token variable '${config.token.value()}' is not set")
                .takeIf { config.token is ConfigValue.ConfigValueHolder && System.getenv(config.token.value()).isNullOrBlank() },
        )
    })

    /**
     * Breadcrumbs read vault.<profile>.<field>, for example vault.prod.port.
     */
    private fun failure(name: String, field: String, message: String) =
        Result.Failure(message, breadCrumb = "vault.$name.$field")
}
