/*
 * A faker value under its dotted provider name, produced only when asked for and afresh each time;
 * a supplier that throws gives null.
 */
package io.ralraro.openapi.internal.faker

interface LazyValue {
    val name: String
    fun get(): String?
}

class LazyValueImpl(override val name: String, private val supplier: () -> String) : LazyValue {
    override fun get(): String? = runCatching(supplier).getOrNull()

    override fun toString(): String = "LazyValue($name)"
}

/** A value registered under its member name and the provider path above it, as "firstName" under [name]. */
data class PathEntry(val path: List<String>, val name: String, val value: LazyValue)

/** Where an entry sits: the key it is stored under and its position in that key's list. */
data class ValueIndexEntry(val entryName: String, val position: Int)

/** Field names compare without case and separators, so "first_name", "First-Name" and "firstName" are one keyword. */
internal fun keyword(text: String): String = text.lowercase().filter { it.isLetterOrDigit() }
