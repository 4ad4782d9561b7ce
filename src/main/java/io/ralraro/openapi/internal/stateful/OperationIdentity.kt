/*
 * A value naming an HTTP operation by method, path and operationId; two instances are equal only
 * when all three match.
 */
package io.ralraro.openapi.internal.stateful

data class OperationIdentity(val method: String, val path: String, val operationId: String)
