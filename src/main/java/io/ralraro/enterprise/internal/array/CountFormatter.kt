/*
 * Paths and counts for array matcher messages: a path shown relative to its parent's, the path of
 * one array item, and how many matcher items can each take a different array item.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb

internal object CountFormatter {
    fun relativePath(path: BreadCrumb, rootPath: BreadCrumb): String =
        if (rootPath.value.isEmpty() || !path.value.startsWith(rootPath.value)) path.value
        else path.value.removePrefix(rootPath.value).removePrefix(".")

    fun indexedPath(path: BreadCrumb, index: Int): BreadCrumb = BreadCrumb.from(path.value, "[$index]")
}

// Each set holds the array items one matcher item can take; the count is the largest number of
// matcher items that can be given different array items at once.
internal fun List<Set<Int>>.countMatched(): Int {
    val owner = mutableMapOf<Int, Int>()
    fun assign(matcher: Int, seen: MutableSet<Int>): Boolean = this[matcher].any { item ->
        seen.add(item) && (owner[item]?.let { assign(it, seen) } ?: true).also { if (it) owner[item] = matcher }
    }
    return indices.count { assign(it, mutableSetOf()) }
}
