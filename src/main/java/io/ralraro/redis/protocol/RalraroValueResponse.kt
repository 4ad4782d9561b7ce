/*
 * Gson maps a type and an untyped value here; RedisRequest turns the value into a key via
 * toString.
 */
package io.ralraro.redis.protocol

import com.google.gson.annotations.SerializedName

class RalraroValueResponse {
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("value")
    lateinit var value: Any
}
