/*
 * The wrapping of a runtime expression, taken off while its path is rewritten: whether it stood in
 * braces, and the path after the leading "$". reassemble puts the "$" and any braces back around a
 * rewritten path, so "{$response.body.id}" becomes "{$response.body#/id}".
 */
package io.ralraro.arazzo.internal.parser.models

data class ExpressionContext(val isWrapped: Boolean, val corePath: String) {
    fun reassemble(path: String): String = if (isWrapped) "{\$$path}" else "\$$path"
}
