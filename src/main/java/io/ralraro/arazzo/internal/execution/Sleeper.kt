/*
 * Pluggable pause for a given number of milliseconds, so the way of waiting can be injected.
 */
package io.ralraro.arazzo.internal.execution

fun interface Sleeper {
    fun sleep(millis: Long)
}
