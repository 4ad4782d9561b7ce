/*
 * Maps each keyword to the entry-name and position pairs registered under it, keeping keywords in
 * first-insertion order.
 */
package io.ralraro.openapi.internal.faker

internal class PathIndex {
    private val index = linkedMapOf<String, MutableList<ValueIndexEntry>>()

    /**
     * An entry is added once under every keyword given, so a repeated keyword adds a duplicate
     * pair.
     */
    fun register(entryName: String, position: Int, keywords: Collection<String>) {
        keywords.forEach { keyword ->
            index.getOrPut(keyword) { mutableListOf() }
                .add(ValueIndexEntry(entryName, position))
        }
    }

    /**
     * Copies each list, so later registrations do not change a snapshot already returned.
     */
    fun snapshot(): Map<String, List<ValueIndexEntry>> = index.mapValues { (_, entries) -> entries.toList() }
}
