/*
 * Jackson-bound license details: a status string and an expiry string, both required.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LicenseStatusResponse @JsonCreator constructor(
    @JsonProperty("expiresAt") val expiresAt: String,
    @JsonProperty("status") val status: String,
)
