/* Stand-in for the outside library io.ralraro.core (match results): written from this project's callers, called members only.
 * A Result is Success or Failure. A Failure is a tree: each node has an optional breadcrumb (the part of the document it
 * is about) and causes, each a message and/or a deeper Failure. reportString() prints every leaf as ">> path" and its messages. */
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.reporter.model.TestResult

sealed class Result {
    @get:JvmName("isSuccessful")
    val isSuccess: Boolean get() = this is Success

    fun isSuccess(): Boolean = this is Success

    abstract fun breadCrumb(breadCrumb: String): Result
    abstract fun reportString(): String
    abstract fun isPartialFailure(): Boolean

    fun testResult(): TestResult = if (this is Success) TestResult.Success else TestResult.Failed

    fun <T> toReturnValue(value: T): ReturnValue<T> = when (this) {
        is Success -> HasValue(value)
        is Failure -> HasFailure(this)
    }

    fun throwOnFailure(): Result = if (this is Failure) throw ContractException(this) else this

    class Success : Result() {
        override fun breadCrumb(breadCrumb: String): Success = this
        override fun reportString(): String = ""
        override fun isPartialFailure(): Boolean = false
        override fun toString(): String = "Success"
    }

    data class FailureCause(val message: String = "", val cause: Failure? = null)

    class Failure(
        val causes: List<FailureCause> = emptyList(),
        val breadCrumb: String = "",
        isPartial: Boolean = false,
        val ruleViolationReport: RuleViolationReport? = null,
        val location: SourceLocation? = null,
        val scenario: ScenarioDetailsForResult? = null,
    ) : Result() {
        private val partial = isPartial

        constructor(message: String, cause: Failure? = null, breadCrumb: String = "", isPartial: Boolean = false) :
            this(listOf(FailureCause(message, cause)), breadCrumb, isPartial)

        fun isPartial(): Boolean = partial

        override fun isPartialFailure(): Boolean = partial

        /** Wraps this failure in one that names the enclosing part, so paths read outermost first. */
        override fun breadCrumb(breadCrumb: String): Failure =
            if (breadCrumb.isEmpty()) this else Failure(listOf(FailureCause(cause = this)), breadCrumb, partial)

        fun updateScenario(scenario: ScenarioDetailsForResult): Failure =
            Failure(causes, breadCrumb, partial, ruleViolationReport, location, scenario)

        /** One entry per leaf: the breadcrumbs from the top down to it and the messages met on the way. */
        fun toMatchFailureDetailList(): List<MatchFailureDetails> = details(emptyList(), emptyList())

        private fun details(crumbs: List<String>, messages: List<String>): List<MatchFailureDetails> {
            val path = if (breadCrumb.isEmpty()) crumbs else crumbs + breadCrumb
            return causes.flatMap { cause ->
                val here = if (cause.message.isEmpty()) messages else messages + cause.message
                cause.cause?.details(path, here) ?: listOf(MatchFailureDetails(path, here))
            }.ifEmpty { listOf(MatchFailureDetails(path, messages)) }
        }

        override fun reportString(): String {
            val body = toMatchFailureDetailList().map { detail ->
                listOfNotNull(
                    detail.breadCrumbs.takeIf { it.isNotEmpty() }?.let { ">> ${joinBreadCrumbs(it)}" },
                    detail.errorMessages.joinToString("\n\n").takeIf { it.isNotBlank() },
                ).joinToString("\n\n")
            }.distinct().joinToString("\n\n")
            val heading = scenario?.let { "In scenario \"${it.name}\"\nAPI: ${it.operationDescription()}\n\n" }.orEmpty()
            return heading + body
        }

        override fun toString(): String = reportString()

        companion object {
            fun fromFailures(failures: List<Failure>): Failure =
                failures.singleOrNull() ?: Failure(failures.map { FailureCause(cause = it) }, isPartial = failures.isNotEmpty() && failures.all { it.partial })
        }
    }

    companion object {
        fun fromFailures(failures: List<Failure>): Result = if (failures.isEmpty()) Success() else Failure.fromFailures(failures)

        fun fromResults(results: List<Result>): Result = fromFailures(results.filterIsInstance<Failure>())
    }
}

/** Joins breadcrumbs with dots; a crumb that starts with "[" or "/" (an index or pointer) is appended as is. */
internal fun joinBreadCrumbs(crumbs: List<String>): String = crumbs.filter { it.isNotEmpty() }.fold("") { path, crumb ->
    if (path.isEmpty() || crumb.startsWith("[") || crumb.startsWith("/")) path + crumb else "$path.$crumb"
}

data class MatchFailureDetails(val breadCrumbs: List<String> = emptyList(), val errorMessages: List<String> = emptyList())

class Results(val results: List<Result> = emptyList()) {
    fun success(): Boolean = results.all { it is Result.Success }

    /** The reports of all failures, each one once. */
    fun distinctReport(): String =
        results.filterIsInstance<Result.Failure>().map { it.reportString() }.distinct().joinToString("\n\n")

    fun toResultIfAnyWithCauses(): Result = Result.fromResults(results)
}
