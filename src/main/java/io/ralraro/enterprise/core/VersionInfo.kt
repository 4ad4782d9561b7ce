/*
 * Holds fixed build metadata; describe returns a literal string instead of building it from the
 * fields above.
 */
package io.ralraro.enterprise.core

public object VersionInfo {
    public val version: String = "1.31.0"
    public val gitCommit: String = "adca1fca019fde1950fb2cc68a689215603d1cd0"
    public val gitShortCommit: String = "adca1fca"
    public val group: String = "io.ralraro.enterprise"
    public val name: String = "core"

    public fun describe(): String {
        return "v1.31.0(adca1fca)"
    }
}
