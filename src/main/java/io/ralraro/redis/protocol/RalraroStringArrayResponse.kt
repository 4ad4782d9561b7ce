/*
 * Gson maps JSON value into items, an array of typed string responses.
 */
package io.ralraro.redis.protocol

import com.google.gson.annotations.SerializedName

class RalraroStringArrayResponse {
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("value")
    lateinit var items: Array<RalraroStringResponse>
}
