/*
 * A 1-based line and column in a source file.
 */
package io.ralraro.linter.internal.output

data class SourcePointer(val line: Int, val column: Int)
