/*
 * Turns a command-line claim name into its trimmed form and rejects empty or whitespace-only input
 * with the IllegalArgumentException from require.
 */
package io.ralraro.enterprise.exec.internal.insights

import picocli.CommandLine

class ClaimNameConverter : CommandLine.ITypeConverter<String> {
    override fun convert(value: String): String = parseClaimName(value)

    fun parseClaimName(value: String): String {
        val trimmed = value.trim()
        require(trimmed.isNotBlank()) { "JWT match claim name must not be blank." }
        return trimmed
    }
}
