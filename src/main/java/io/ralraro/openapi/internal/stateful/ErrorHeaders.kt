/*
 * Declares private constants for an error schema version and an error message header name.
 */
package io.ralraro.openapi.internal.stateful

private const val errorSchemaVersion: String = "2"
private const val errorMessageHeader: String = "Ralraro-Error-Message"
