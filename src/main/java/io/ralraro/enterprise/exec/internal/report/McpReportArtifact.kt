/*
 * Describes one report artifact for a role and protocol: the paths of its CTRF and HTML outputs,
 * the specifications it covers, its pass, fail and skip counts and per-operation evidence.
 */
package io.ralraro.enterprise.exec.internal.report

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.enterprise.exec.mcp.dto.TestOperationEvidence

/**
 * Each field has a fixed JSON key, so renaming a Kotlin property leaves the serialized name
 * unchanged. Kotlin callers may omit specificationTypes and operations, which default to empty
 * lists.
 */
data class McpReportArtifact(
    @JsonProperty("role") val role: String,
    @JsonProperty("protocol") val protocol: String,
    @JsonProperty("ctrfPath") val ctrfPath: String,
    @JsonProperty("htmlPath") val htmlPath: String,
    @JsonProperty("specifications") val specifications: List<String>,
    @JsonProperty("specificationTypes") val specificationTypes: List<String> = emptyList(),
    @JsonProperty("tests") val tests: Int,
    @JsonProperty("passed") val passed: Int,
    @JsonProperty("failed") val failed: Int,
    @JsonProperty("skipped") val skipped: Int,
    @JsonProperty("operations") val operations: List<TestOperationEvidence> = emptyList()
)
