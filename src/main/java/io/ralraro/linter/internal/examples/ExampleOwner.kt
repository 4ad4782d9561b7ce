/*
 * Kinds of OpenAPI element that can own a media type entry.
 */
package io.ralraro.linter.internal.examples

internal enum class ExampleOwner {
    PARAMETER,
    REQUEST_BODY,
    RESPONSE
}
