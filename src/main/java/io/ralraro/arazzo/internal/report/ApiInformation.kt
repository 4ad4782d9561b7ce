/*
 * Describes one API used in a test run, serialized under the fixed JSON names below; only baseUrl
 * may be null.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiInformation(
    @field:JsonProperty("apiName")
    val apiName: String,
    @field:JsonProperty("protocol")
    val protocol: String,
    @field:JsonProperty("baseUrl")
    val baseUrl: String?,
    @field:JsonProperty("source")
    val source: String,
)
