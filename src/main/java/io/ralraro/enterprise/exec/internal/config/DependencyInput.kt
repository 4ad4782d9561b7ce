/*
 * One checked dependency to add to a config: its service name, its specification file, an optional
 * OpenAPI base URL, the protocol read from the file and the server overrides valid for it.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File

internal data class DependencyInput(
    val name: String,
    val specification: File,
    val baseUrl: String?,
    val protocol: SpecificationProtocol,
    val serverOverrides: ValidatedDependencyServerOverrides,
)
