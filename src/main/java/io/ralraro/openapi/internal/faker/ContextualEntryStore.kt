/*
 * Groups context entries under string keys in first-insertion order, and gives back each group
 * sorted by its prioritize flag.
 */
package io.ralraro.openapi.internal.faker

internal class ContextualEntryStore<V> {
    private val entriesByKey = linkedMapOf<String, MutableList<ContextEntry<V>>>()

    /**
     * Returns the new entry's index within its key's list, which is its position before any
     * sorting.
     */
    fun add(key: String, entry: ContextEntry<V>): Int {
        val entries = entriesByKey.getOrPut(key) { mutableListOf() }
        entries.add(entry)
        return entries.lastIndex
    }

    fun sortedEntries(): Map<String, List<ContextEntry<V>>> =
        entriesByKey.mapValues { (_, entries) -> entries.sortedWith(PrioritizeComparator()) }

    /**
     * Entries with prioritize true come before those with false, and the stable sort keeps
     * insertion order within each group.
     */
    private class PrioritizeComparator<T> : Comparator<ContextEntry<T>> {
        override fun compare(left: ContextEntry<T>, right: ContextEntry<T>): Int =
            compareValues(right.prioritize, left.prioritize)
    }
}
