/*
 * Pairs an example id with a value of any type T that has already been prepared for conversion.
 */
package io.ralraro.studio.internal.core.studio.externalexamples

internal data class PreparedExampleConversion<T>(
    val exampleId: String,
    val preparedValue: T,
)
