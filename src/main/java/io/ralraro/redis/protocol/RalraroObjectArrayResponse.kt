/*
 * Gson-mapped typed response whose JSON value field lands in items as object responses.
 */
package io.ralraro.redis.protocol

import com.google.gson.annotations.SerializedName

class RalraroObjectArrayResponse {
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("value")
    lateinit var items: Array<RalraroObjectResponse>
}
