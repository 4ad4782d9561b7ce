/*
 * Turns found occurrences into Results: each becomes a failure with its kind's message,
 * bread-crumbed by its JSON pointer string.
 */
package io.ralraro.enterprise.internal.specialexpression

import io.ralraro.core.Result

fun SpecialExpressionOccurrence.toFailure(): Result.Failure {
    return Result.Failure(kind.message)
        .breadCrumb(pointer.toString())
}

fun Iterable<SpecialExpressionOccurrence>.toResult(): Result {
    return Result.fromFailures(map { it.toFailure() })
}
