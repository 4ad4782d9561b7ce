/* Stand-in for the outside library io.ralraro.core (ReturnValue): written from this project's callers, called members only.
 * A computation's outcome: a value, a failure with a breadcrumb path, or a caught exception. */
package io.ralraro.core.pattern

import io.ralraro.core.Result

sealed interface ReturnValue<out T> {
    fun <U> ifValue(fn: (T) -> U): ReturnValue<U>
    fun <U> withDefault(default: U, fn: (T) -> U): U
}

/** The two failing outcomes. */
sealed interface ReturnFailure<out T> : ReturnValue<T> {
    fun <U> cast(): ReturnValue<U>
    fun toFailure(): Result.Failure
    fun breadCrumb(breadCrumb: String): ReturnFailure<T>
}

data class HasValue<out T>(val value: T) : ReturnValue<T> {
    override fun <U> ifValue(fn: (T) -> U): ReturnValue<U> = HasValue(fn(value))
    override fun <U> withDefault(default: U, fn: (T) -> U): U = fn(value)
}

class HasFailure<out T>(val failure: Result.Failure) : ReturnFailure<T> {
    constructor(message: String, breadCrumb: String? = null) : this(Result.Failure(message, breadCrumb = breadCrumb.orEmpty()))
    constructor(message: String, breadCrumb: io.ralraro.core.BreadCrumb) : this(message, breadCrumb.value)

    override fun <U> ifValue(fn: (T) -> U): ReturnValue<U> = cast()
    override fun <U> withDefault(default: U, fn: (T) -> U): U = default
    override fun <U> cast(): HasFailure<U> = HasFailure(failure)
    override fun toFailure(): Result.Failure = failure
    override fun breadCrumb(breadCrumb: String): HasFailure<T> = HasFailure(failure.breadCrumb(breadCrumb))
    override fun toString(): String = "HasFailure(${failure.reportString()})"
}

class HasException<out T>(val t: Throwable, val breadCrumb: String? = null) : ReturnFailure<T> {
    override fun <U> ifValue(fn: (T) -> U): ReturnValue<U> = cast()
    override fun <U> withDefault(default: U, fn: (T) -> U): U = default
    override fun <U> cast(): HasException<U> = HasException(t, breadCrumb)
    override fun toFailure(): Result.Failure = t.toFailure().breadCrumb(breadCrumb.orEmpty())
    override fun breadCrumb(breadCrumb: String): HasException<T> =
        HasException(t, listOfNotNull(breadCrumb, this.breadCrumb).filter { it.isNotEmpty() }.joinToString("."))
    override fun toString(): String = "HasException($t${breadCrumb?.let { " at $it" }.orEmpty()})"
}

fun <T> ReturnValue<T>.breadCrumb(breadCrumb: String): ReturnValue<T> = when (this) {
    is HasValue -> this
    is HasFailure -> breadCrumb(breadCrumb)
    is HasException -> breadCrumb(breadCrumb)
}

/** The value, or a ContractException for a failure; a caught exception without a breadcrumb is rethrown as it was. */
fun <T> ReturnValue<T>.unwrapOrContractException(): T = when (this) {
    is HasValue -> value
    is HasFailure -> throw ContractException(failure)
    is HasException -> throw if (breadCrumb.isNullOrEmpty()) t else ContractException(toFailure())
}

@JvmName("unwrapReturnValue")
fun <T> unwrapOrContractException(returnValue: ReturnValue<T>): T = returnValue.unwrapOrContractException()

/** All values in order, or the failures of all the items that failed. */
fun <T> List<ReturnValue<T>>.listFold(): ReturnValue<List<T>> {
    val failures = filterIsInstance<ReturnFailure<T>>()
    return when {
        failures.isEmpty() -> HasValue(map { (it as HasValue).value })
        failures.size == 1 -> failures.single().cast()
        else -> HasFailure(Result.Failure.fromFailures(failures.map { it.toFailure() }))
    }
}

fun <K, V> mapFold(map: Map<K, ReturnValue<V>>): ReturnValue<Map<K, V>> {
    val keys = map.keys.toList()
    return map.values.toList().listFold().ifValue { values -> keys.zip(values).toMap() }
}

/** Runs the block; anything it throws comes back as a ContractException under the given breadcrumb. */
fun <T> attempt(breadCrumb: String = "", f: () -> T): T = try {
    f()
} catch (e: Throwable) {
    throw ContractException(breadCrumb = breadCrumb, exceptionCause = e)
}
