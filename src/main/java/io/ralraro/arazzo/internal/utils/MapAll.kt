/*
 * Maps every element even when the transform throws for some of them: the first error is thrown
 * once all elements were tried, with the later errors attached as suppressed.
 */
package io.ralraro.arazzo.internal.utils

fun <T, R> Iterable<T>.mapAll(transform: (T) -> R): List<R> {
    val errors = mutableListOf<Throwable>()
    val results = map { item -> runCatching { transform(item) }.onFailure { errors.add(it) } }
    errors.firstOrNull()?.let { first -> errors.drop(1).forEach(first::addSuppressed); throw first }
    return results.map { it.getOrThrow() }
}
