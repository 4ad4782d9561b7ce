/*
 * Thrown when a declared OpenAPI or Swagger version is recognised but not accepted.
 */
package io.ralraro.linter.internal.spec.parser

internal class UnsupportedVersionException(message: String) : IllegalArgumentException(message)
