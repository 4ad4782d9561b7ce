/*
 * Names a mock server started through MCP by the id its caller chose.
 */
package io.ralraro.enterprise.exec.mcp.dto

data class MockServerIdentity(val mockId: String)
