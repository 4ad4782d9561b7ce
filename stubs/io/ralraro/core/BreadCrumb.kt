/* Stand-in for the outside library io.ralraro.core (BreadCrumb): written from this project's callers, called members only.
 * A dotted path naming a place inside a value, e.g. "items.[0].name". */
package io.ralraro.core

data class BreadCrumb(val value: String = "") {
    /** The path of a child key, as text. */
    operator fun plus(key: String): String = joinBreadCrumbs(listOf(value, key))

    override fun toString(): String = value

    companion object {
        /** Where path parameters are kept in an example's data. */
        val PARAM_PATH = BreadCrumb("PARAMETERS.PATH")

        fun from(vararg segments: String): BreadCrumb = BreadCrumb(joinBreadCrumbs(segments.toList()))
    }
}
