/*
 * The platform line separator, which the OpenAPI mock and command output put between lines.
 */
package io.ralraro.openapi.internal

object Newlines {
    fun lineSeparator(): String = System.lineSeparator()

    fun newline(): String = lineSeparator()
}

fun newline(): String = Newlines.newline()
