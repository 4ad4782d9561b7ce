/*
 * What an AsyncAPI step does with its message: send it, or wait to receive it.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.pattern.ContractException

enum class StepObjectAction(@get:JsonValue val value: String) {
    Send("send"), Receive("receive");

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): StepObjectAction =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: throw ContractException("Unknown step action '$value', expected send or receive")
    }
}
