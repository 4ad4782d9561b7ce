/*
 * Holds the arguments for generating a config, which Jackson binds from JSON through the annotated
 * constructor. Each property carries the same key on both parameter and field, so reading and
 * writing use one name.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Only dependencies, dependencyHost, dependencyPort and overwrite have defaults: no dependencies,
 * no host or port, and no overwrite.
 */
data class McpGenerateConfigArgs @JsonCreator constructor(
    @param:JsonProperty("configPath") @field:JsonProperty("configPath") val configPath: String,
    @param:JsonProperty("expectedConfigIdentity") @field:JsonProperty("expectedConfigIdentity") val expectedConfigIdentity: String?,
    @param:JsonProperty("systemUnderTest") @field:JsonProperty("systemUnderTest") val systemUnderTest: McpGenerationSystemUnderTest,
    @param:JsonProperty("dependencies") @field:JsonProperty("dependencies") val dependencies: List<McpGenerationDependency> = emptyList(),
    @param:JsonProperty("dependencyHost") @field:JsonProperty("dependencyHost") val dependencyHost: String? = null,
    @param:JsonProperty("dependencyPort") @field:JsonProperty("dependencyPort") val dependencyPort: Int? = null,
    @param:JsonProperty("overwrite") @field:JsonProperty("overwrite") val overwrite: Boolean = false,
)
