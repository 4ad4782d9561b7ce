/*
 * Names where a link value comes from: nothing, a request path, query or header parameter by name,
 * or a JSON Pointer into either body.
 */
package io.ralraro.openapi.internal.stateful

sealed interface LinkExpression {
    data object None : LinkExpression
    data class RequestPath(val name: String) : LinkExpression
    data class RequestQuery(val name: String) : LinkExpression
    data class RequestHeader(val name: String) : LinkExpression
    data class RequestBody(val pointer: List<String>) : LinkExpression
    data class ResponseBody(val pointer: List<String>) : LinkExpression
}
