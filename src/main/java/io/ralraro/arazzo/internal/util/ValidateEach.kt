/*
 * Validates every element of a list on its own: an exception from one element becomes that
 * element's failure, and each result is passed with its element to crumb (to add a breadcrumb).
 */
package io.ralraro.arazzo.internal.util

import io.ralraro.core.Result
import io.ralraro.core.pattern.toFailure

fun <T> Iterable<T>.validateEach(
    crumb: (T, Result) -> Result = { _, result -> result },
    validate: (T) -> Result
): List<Result> = map { item ->
    crumb(item, runCatching { validate(item) }.getOrElse { it.toFailure() })
}
