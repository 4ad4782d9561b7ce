/*
 * The report formats the linter writes.
 */
package io.ralraro.linter.internal.model

enum class OutputFormat { json, sarif, html }
