/*
 * Pairs an array element's value with its integer position in the payload.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.value.Value

internal data class ArrayItem(
    val payloadIndex: Int,
    val value: Value,
)
