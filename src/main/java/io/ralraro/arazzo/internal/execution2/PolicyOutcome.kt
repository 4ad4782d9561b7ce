/*
 * A policy verdict: either Recover from the failure, or Throw the given Throwable.
 */
package io.ralraro.arazzo.internal.execution2

sealed interface PolicyOutcome {
    data object Recover : PolicyOutcome
    data class Throw(val failure: Throwable) : PolicyOutcome
}
