/* Stand-in for the outside library io.ralraro.core (ContractException): written from this project's callers, called members only.
 * An error about a contract or document, with the breadcrumb path where it was found; it turns into a Result.Failure and back. */
package io.ralraro.core.pattern

import io.ralraro.core.Result
import io.ralraro.core.joinBreadCrumbs

class ContractException(
    val errorMessage: String = "",
    val breadCrumb: String = "",
    val exceptionCause: Throwable? = null,
    private val failure: Result.Failure? = null,
) : Exception(errorMessage, exceptionCause) {
    /** From a failure: a single leaf keeps its message and path apart, several leaves become the report. */
    constructor(failure: Result.Failure) : this(
        failure.toMatchFailureDetailList().singleOrNull()?.errorMessages?.joinToString("\n\n") ?: failure.reportString(),
        failure.toMatchFailureDetailList().singleOrNull()?.breadCrumbs?.let(::joinBreadCrumbs).orEmpty(),
        null,
        failure,
    )

    fun failure(): Result.Failure = failure ?: Result.Failure(errorMessage, exceptionCause?.toFailure(), breadCrumb)

    fun report(): String = failure().reportString()

    override val message: String get() = report()
}

/** The failure this throwable stands for, with the messages of its causes nested under it. */
fun Throwable.toFailure(): Result.Failure = when (this) {
    is ContractException -> failure()
    else -> Result.Failure(localizedMessage ?: javaClass.name, cause?.takeIf { it !== this }?.toFailure())
}
