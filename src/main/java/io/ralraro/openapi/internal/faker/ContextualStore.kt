/*
 * Finds faker values for a field. Each value is registered under its member name with the
 * provider path above it as its contexts. A lookup takes the field name (with its aliases) and
 * the names of the enclosing fields: entries of that name come first when more of their contexts
 * appear among the enclosing names. A field name that is no member name but a provider name, as
 * "address", gives the members of that provider instead.
 */
package io.ralraro.openapi.internal.faker

import java.util.BitSet

class ContextualStore<V> internal constructor(
    private val entries: Map<String, List<ContextEntry<V>>>,
    private val contextBits: Map<String, Int>,
    private val pathIndex: Map<String, List<ValueIndexEntry>>,
    private val aliasResolver: AliasResolver,
) {
    fun lookup(firstKeyword: String, rest: List<String>): List<V>? {
        val context = BitSet().apply { rest.mapNotNull { contextBits[keyword(it)] }.forEach(::set) }
        val named = aliasResolver.resolve(firstKeyword).flatMap { entries[it].orEmpty() }
        val candidates = named.ifEmpty {
            pathIndex[keyword(firstKeyword)].orEmpty().mapNotNull { entries[it.entryName]?.getOrNull(it.position) }
        }
        return candidates.sortedByDescending { entry -> (entry.contextBits.clone() as BitSet).apply { and(context) }.cardinality() }
            .map { it.value }.ifEmpty { null }
    }
}

class ContextualStoreBuilder private constructor() {
    private val store = ContextualEntryStore<LazyValue>()
    private val contextBits = linkedMapOf<String, Int>()
    private val pathIndex = PathIndex()

    fun register(name: String, path: List<String>, value: LazyValue) {
        val contexts = path.map(::keyword)
        val bits = BitSet().apply { contexts.forEach { set(contextBits.getOrPut(it) { contextBits.size }) } }
        val position = store.add(keyword(name), ContextEntry(bits, value))
        pathIndex.register(keyword(name), position, contexts)
    }

    companion object {
        fun build(aliasResolver: AliasResolver, registrations: ContextualStoreBuilder.() -> Unit): ContextualStore<LazyValue> {
            val builder = ContextualStoreBuilder().apply(registrations)
            return ContextualStore(builder.store.sortedEntries(), builder.contextBits, builder.pathIndex.snapshot(), aliasResolver)
        }
    }
}
