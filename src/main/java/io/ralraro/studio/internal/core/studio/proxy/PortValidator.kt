/*
 * Checks for the proxy routes: whether a port lies outside the allowed range (no range allows
 * every port), and whether a spec path names an existing OpenAPI or AsyncAPI file.
 */
package io.ralraro.studio.internal.core.studio.proxy

import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.studio.internal.core.studio.util.ProxyStartResult
import java.io.File

object PortValidator {
    fun isOutOfRange(port: Int, range: String?): Boolean = ProxyStartResult.portRange(range)?.let { port !in it } ?: false
}

fun resolveSpecFile(file: File): ReturnValue<File> = when {
    !file.isFile -> HasFailure("Specification file ${file.path} does not exist")
    file.extension.lowercase() !in setOf("yaml", "yml", "json") -> HasFailure("Specification file ${file.path} is not a YAML or JSON file")
    else -> HasValue(file.canonicalFile)
}
