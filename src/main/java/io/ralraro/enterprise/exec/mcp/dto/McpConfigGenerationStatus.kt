/*
 * Outcomes of generate_config, written on the wire in lowercase.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonValue

enum class McpConfigGenerationStatus(@JsonValue val value: String) {
    CREATED("created"),
    ERROR("error"),
}
