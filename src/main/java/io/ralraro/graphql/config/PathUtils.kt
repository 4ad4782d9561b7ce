/*
 * Normalizes a path and converts it to forward slashes, so "a/./b/../c" becomes "a/c".
 */
package io.ralraro.graphql.config

import java.nio.file.Paths

fun normalizePath(path: String): String =
    Paths.get(path).normalize().toString().replace("\\", "/")
