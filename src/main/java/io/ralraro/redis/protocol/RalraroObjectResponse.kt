/*
 * Gson maps a JSON object's type and value fields into this holder.
 */
package io.ralraro.redis.protocol

import com.google.gson.annotations.SerializedName

class RalraroObjectResponse {
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("value")
    lateinit var value: Any
}
