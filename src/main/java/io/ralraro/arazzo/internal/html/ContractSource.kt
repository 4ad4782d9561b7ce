/*
 * Records where contract specs come from and which of them serve tests or stubs, and flattens this
 * into a map for the report.
 */
package io.ralraro.arazzo.internal.html

import io.ralraro.core.SourceProvider

data class ContractSource(
    val testSpecFiles: List<String>,
    val stubSpecFiles: List<String>,
    val provider: SourceProvider,
    val uri: String,
    val branch: String? = null,
) {
    /**
     * The provider becomes a nested map holding only its name, and the branch key appears only
     * when a branch is set.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "testSpecFiles" to this.testSpecFiles, "stubSpecFiles" to this.stubSpecFiles,
            "provider" to mapOf("name" to this.provider.name()), "uri" to this.uri
        ) + if (this.branch != null) mapOf("branch" to this.branch) else emptyMap()
    }
}
