/*
 * Typed response that carries only a type name and no value field.
 */
package io.ralraro.redis.protocol

import com.google.gson.annotations.SerializedName

data class RalraroAtomResponse(@SerializedName("type") var type: String)
