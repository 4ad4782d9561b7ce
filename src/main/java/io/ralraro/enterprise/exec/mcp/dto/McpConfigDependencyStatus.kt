/*
 * Outcomes of add_dependency_to_config, written on the wire in lowercase.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonValue

enum class McpConfigDependencyStatus(@JsonValue val value: String) {
    ADDED("added"),
    UNCHANGED("unchanged"),
    ERROR("error"),
}
