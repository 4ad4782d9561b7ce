/*
 * Gson-mapped typed response whose value is a plain string.
 */
package io.ralraro.redis.protocol

import com.google.gson.annotations.SerializedName

data class RalraroStringResponse(
    @SerializedName("type") var type: String,
    @SerializedName("value") var value: String
)
