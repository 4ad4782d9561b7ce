/*
 * Keeps stateful resources in memory, grouped by ResourceStoreKey into insertion-ordered lists,
 * and matches entries by an id turned into a literal so that text, numbers and booleans compare by
 * value. Every method takes one reentrant lock, so methods may call each other and a
 * runTransaction block may call any of them. Lookups, patches and deletes all filter by that id
 * plus an optional matcher, and deletes drop a key once its list is empty.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ResourceStore {
    /**
     * Several entries may share an id, since add never checks for duplicates; every filter sees
     * them in insertion order.
     */
    private val resources = linkedMapOf<ResourceStoreKey, MutableList<StoredResource>>()
    private val lock = ReentrantLock()

    fun <T> runTransaction(block: () -> T): T =
        lock.withLock {
            // Each list is copied, so a throwing block gets its additions, removals and
            // replacements undone; the lock is held throughout, so no other thread sees the
            // partial state.
            val before = resources.mapValues { (_, value) -> value.toMutableList() }
            try {
                block()
            } catch (t: Throwable) {
                resources.clear()
                resources.putAll(before)
                throw t
            }
        }

    fun add(
        key: ResourceStoreKey,
        entry: StoredResource,
        dependencies: List<ResourceReference> = emptyList(),
    ): ResourceChange =
        lock.withLock {
            // An id that is blank text, or is not a string, number or boolean, is refused before
            // any dependency is checked.
            entry.id.toLiteralOrNull() ?: return ResourceChange.InvalidIdentifier(entry.id)
            val missingReference =
                dependencies.firstOrNull { reference ->
                    if (reference.key.specificationIdentity != key.specificationIdentity) return@firstOrNull true
                    val referencedId = reference.id.toLiteralOrNull() ?: return@firstOrNull true
                    resources[reference.key]
                        ?.none { it.id.toLiteralOrNull() == referencedId }
                        ?: true
                }
            if (missingReference != null) return ResourceChange.MissingReference(missingReference)

            resources.getOrPut(key) { mutableListOf() }.add(entry)
            ResourceChange.Added
        }

    /**
     * Returns the most recently added match, because allById keeps insertion order.
     */
    fun firstById(
        key: ResourceStoreKey,
        id: Value,
    ): StoredResource? = allById(key, id).lastOrNull()

    fun allById(
        key: ResourceStoreKey,
        id: Value,
        matcher: (StoredResource) -> Boolean = { true },
    ): List<StoredResource> =
        lock.withLock {
            // For example, NumberValue 1.0 and NumberValue 1 both become 1 after
            // stripTrailingZeros, so both find the same entry, while the string "1" does not.
            val targetId = id.toLiteralOrNull() ?: return emptyList()
            resources[key]
                ?.filter { it.id.toLiteralOrNull() == targetId && matcher(it) }
                .orEmpty()
        }

    fun <T> existsOrNot(
        key: ResourceStoreKey,
        id: Value,
        matcher: (StoredResource) -> Boolean = { true },
        onExists: () -> T,
        onMissing: () -> T,
    ): T =
        lock.withLock {
            // allById retakes the reentrant lock, and both callbacks run while it is held, so the
            // check and the chosen action happen together.
            if (allById(key, id, matcher).isNotEmpty()) onExists() else onMissing()
        }

    fun all(key: ResourceStoreKey): List<StoredResource> =
        lock.withLock {
            // Returns a copy, so callers cannot change the store through the list.
            resources[key]?.toList().orEmpty()
        }

    /**
     * Gives every entry with this id the same attribute, through patchById.
     */
    fun assignTo(
        key: ResourceStoreKey,
        id: Value,
        attribute: Value,
    ): SpecUpdateResult = patchById(key, id) { attribute }

    fun patchById(
        key: ResourceStoreKey,
        id: Value,
        patcher: (StoredResource) -> Value?,
    ): SpecUpdateResult =
        patchWhere(key, id) { resource ->
            // Replaces the stored value, keeping the remaining fields of the resource
            patcher(resource)?.let { resource.copy(resource.id, resource.originalCreateRequest, it) }
        }

    fun patchWhere(
        key: ResourceStoreKey,
        id: Value,
        matcher: (StoredResource) -> Boolean = { true },
        patcher: (StoredResource) -> StoredResource?,
    ): SpecUpdateResult =
        lock.withLock {
            val targetId = id.toLiteralOrNull() ?: return SpecUpdateResult.NotFound
            val values = resources[key] ?: return SpecUpdateResult.NotFound
            val indexes =
                values.indices.filter { index ->
                    val resource = values[index]
                    resource.id.toLiteralOrNull() == targetId && matcher(resource)
                }
            if (indexes.isEmpty()) return SpecUpdateResult.NotFound

            // All patches are computed before any is written, so a patcher returning null leaves
            // the store untouched and yields InvalidState.
            val updatedValues =
                indexes.map { index ->
                    val current = values[index]
                    // The id and originalCreateRequest are forced back to the current ones, so a
                    // patcher cannot move an entry or change its creation request.
                    patcher(current)?.copy(id = current.id, originalCreateRequest = current.originalCreateRequest)
                        ?: return SpecUpdateResult.InvalidState
                }
            indexes.forEachIndexed { index, storeIndex ->
                values[storeIndex] = updatedValues[index]
            }
            SpecUpdateResult.Updated(updatedValues)
        }

    fun deleteFirstById(
        key: ResourceStoreKey,
        id: Value,
        matcher: (StoredResource) -> Boolean = { true },
    ): StoredResource? =
        lock.withLock {
            val targetId = id.toLiteralOrNull() ?: return null
            val values = resources[key] ?: return null
            // Every match is removed, not just one, and the most recently added of them is
            // returned.
            val removed = values.filter { it.id.toLiteralOrNull() == targetId && matcher(it) }
            if (removed.isNotEmpty()) {
                values.removeAll { it.id.toLiteralOrNull() == targetId && matcher(it) }
                if (values.isEmpty()) resources.remove(key)
            }
            removed.lastOrNull()
        }

    fun deleteByBody(
        key: ResourceStoreKey,
        body: Map<String, Value>,
        bodyFor: (StoredResource) -> Value?,
    ): Int =
        lock.withLock {
            val values = resources[key] ?: return 0
            val removed = values.filter { bodyMatches(bodyFor(it), body) }
            values.removeAll(removed.toSet())
            if (values.isEmpty()) resources.remove(key)
            removed.size
        }

    private fun Value.toLiteralOrNull(): Literal? =
        when (this) {
            is StringValue -> string.takeIf(String::isNotBlank)?.let { Literal.Text(it) }
            is NumberValue -> number.toString().toBigDecimalOrNull()?.stripTrailingZeros()?.let { Literal.Number(it) }
            is BooleanValue -> Literal.Boolean(booleanValue)
            else -> null
        }

    private fun bodyMatches(
        value: Value?,
        expected: Map<String, Value>,
    ): Boolean {
        // A missing or non-object body matches only an empty expectation; fields in the body that
        // are not expected are ignored.
        val actual = (value as? JSONObjectValue)?.jsonObject ?: return expected.isEmpty()
        return expected.all { (name, expectedValue) ->
            val actualValue = actual[name] ?: return@all false
            valuesAreEquivalent(actualValue, expectedValue)
        }
    }

    private fun valuesAreEquivalent(
        first: Value,
        second: Value,
    ): Boolean {
        val firstLiteral = first.toLiteralOrNull()
        val secondLiteral = second.toLiteralOrNull()
        // Falls back to plain Value equality when either side has no literal form, such as nested
        // objects; the string "5" and the number 5 become different literals and do not match.
        return if (firstLiteral != null && secondLiteral != null) firstLiteral == secondLiteral else first == second
    }
}
