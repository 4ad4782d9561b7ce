/*
 * Resolves the studio's data directory against the base directory: a relative data directory lies
 * under it, an absolute one stands as it is, and none means the base directory itself.
 */
package io.ralraro.studio.internal.core.studio.files

import java.io.File

open class ProxyFileResolver {
    open fun resolve(baseDir: File, dataDirectory: String?): File =
        dataDirectory?.takeIf { it.isNotBlank() }?.let { baseDir.resolve(it) } ?: baseDir
}
