/*
 * Holds the parameter names a repeat matcher reads for its count and strategy.
 */
package io.ralraro.enterprise.internal.array

object RepetitionKeys {
    const val TIMES_KEY = "times"
    const val VALUE_KEY = "value"
}
