/*
 * The /readiness body: "ready", or "not_ready" with the reasons; reasons are left out when null.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class ReadinessStatusResponse(
    val status: String,
    val reasons: List<String>? = null,
)
