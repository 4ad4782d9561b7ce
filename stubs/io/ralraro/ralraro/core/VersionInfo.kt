/* Stand-in for the outside library io.ralraro.ralraro.core (version): written from this project's callers, called members
 * only. The core's version, as describe() gives it to the version text. */
package io.ralraro.ralraro.core

object VersionInfo {
    const val version: String = "1.31.0"

    fun describe(): String = "v$version"
}
