/*
 * Puts a path string in canonical form, e.g. " users/ " becomes "/users".
 */
package io.ralraro.openapi.internal.stateful

internal fun normalizePath(path: String): String {
    val normalizedPath = path.trim().trimEnd('/')
    // Blank input or only slashes, such as "//", becomes the root.
    if (normalizedPath.isEmpty()) {
        return "/"
    }

    return if (normalizedPath.startsWith('/')) {
        normalizedPath
    } else {
        "/$normalizedPath"
    }
}
