/*
 * Gson-mapped error response pairing a type name with a string value.
 */
package io.ralraro.redis.protocol

import com.google.gson.annotations.SerializedName

data class RalraroErrorResponse(
    @SerializedName("type") var type: String,
    @SerializedName("value") var value: String
)
