/*
 * Lists the possible outcomes; @JsonValue on toWireValue serializes each as its lowercase
 * wireValue instead of the constant name.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonValue

enum class McpAddSecuritySchemeToConfigStatus(private val wireValue: String) {
    ADDED("added"),
    UNCHANGED("unchanged"),
    ERROR("error");

    @JsonValue
    fun toWireValue(): String = wireValue
}
