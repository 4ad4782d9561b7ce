/*
 * A three-way direction tag with the values neutral, request and response.
 */
package io.ralraro.linter.internal.examples

internal enum class ExampleDirection {
    NEUTRAL,
    REQUEST,
    RESPONSE
}
