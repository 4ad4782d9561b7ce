/*
 * Maps Twirp content-type strings to enum constants and back, so Jackson reads and writes each
 * constant as its MIME string.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.twirp

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class TwirpContentType(val value: String) {
    PROTOBUF("application/protobuf"),
    JSON("application/json");

    companion object {
        /**
         * Matching is exact and case-sensitive; any other string throws IllegalArgumentException
         * during deserialization.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): TwirpContentType =
            entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unsupported Twirp contentType: $value")
    }

    @JsonValue
    fun toValue(): String = value
}
