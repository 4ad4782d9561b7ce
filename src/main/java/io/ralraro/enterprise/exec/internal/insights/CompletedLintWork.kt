/*
 * Carries the result of completed lint work, of any type.
 */
package io.ralraro.enterprise.exec.internal.insights

internal data class CompletedLintWork<T>(val result: T)
