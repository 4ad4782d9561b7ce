/*
 * Operation name plus string parameters, annotated so both Jackson and Gson read the same JSON
 * keys.
 */
package io.ralraro.redis.protocol

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

class RedisOperation(
    @field:JsonProperty("operation")
    @SerializedName("operation")
    val operation: String,
    @field:JsonProperty("params")
    @SerializedName("params")
    val params: List<String>
)
