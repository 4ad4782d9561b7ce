/*
 * Holds a directed graph that maps each node to the nodes it depends on, and answers reachability
 * questions over it in both directions. The reverse edges are built on the first call to
 * dependentsOf or cyclicNodes and then cached. withDependencies returns a new graph and
 * leaves this one unchanged, and closure does the breadth-first walk for both directions.
 */
package io.ralraro.arazzo.internal.validation2

internal class DependencyGraph2<T : Any>(private val dependencies: Map<T, Set<T>>) {
    // Maps each node to the nodes that depend on it.
    private val lazyReverseGraph = lazy {
        // Every source gets an entry even when nothing depends on it, and every dependency gets
        // one even if it is never a key, so the keys cover all nodes.
        buildMap<T, MutableSet<T>> {
            dependencies.forEach { (source, deps) ->
                getOrPut(source) { LinkedHashSet() }
                deps.forEach { dep -> getOrPut(dep) { LinkedHashSet() }.add(source) }
            }
        }
    }
    private val reverseGraph: Map<T, Set<T>>
        get() = lazyReverseGraph.value

    fun dependenciesOf(nodes: Collection<T>): Set<T> {
        // The given nodes are included. For example, with a->{b} and b->{c}, dependenciesOf([a])
        // is {a,b,c}.
        return closure(nodes) { dependencies[it] ?: emptySet() }
    }

    fun dependentsOf(nodes: Collection<T>): Set<T> {
        return closure(nodes) { reverseGraph[it] ?: emptySet() }
    }

    fun withDependencies(extra: Map<T, T>): DependencyGraph2<T> {
        // Adds one dependency per node on top of its existing ones, and the map plus replaces the
        // original entries. For example, {a:{b}} with extra {a:c} becomes {a:{b,c}}.
        val merged = extra.mapValues { (node, addedDep) -> (dependencies[node] ?: emptySet()) + addedDep }
        return DependencyGraph2(dependencies + merged)
    }

    // Repeatedly removes nodes whose dependencies are all resolved; the nodes left over are on or behind a cycle.
    fun cyclicNodes(): Set<T> {
        // Counts are taken for every node in reverseGraph, so nodes that appear only as
        // dependencies start at zero.
        val remainingDependencyCounts = reverseGraph.keys.associateWith { (dependencies[it] ?: emptySet()).size }.toMutableMap()
        val queue = ArrayDeque(remainingDependencyCounts.filterValues { it == 0 }.keys)
        while (queue.isNotEmpty()) {
            val key = queue.removeFirst()
            // For a->{b}, b starts at zero, its removal drops a to zero, and the result is empty.
            // For a->{b} with b->{a}, neither node starts at zero, so {a,b} is returned.
            remainingDependencyCounts.remove(key)
            (reverseGraph[key] ?: emptySet()).forEach { dependentKey ->
                val newCount = remainingDependencyCounts.getValue(dependentKey) - 1
                remainingDependencyCounts[dependentKey] = newCount
                if (newCount == 0) queue.add(dependentKey)
            }
        }
        return remainingDependencyCounts.keys.toSet()
    }

    companion object {
        // Collects the seeds and everything reachable from them through the given neighbour function.
        fun <T> closure(seeds: Collection<T>, next: (T) -> Iterable<T>): Set<T> {
            // Seeds are always part of the result, and result.add returning false stops revisits,
            // so cycles still end the walk.
            val result = seeds.toMutableSet()
            val queue = ArrayDeque(result)
            while (queue.isNotEmpty()) {
                val key = queue.removeFirst()
                next(key).forEach { neighbor -> if (result.add(neighbor)) queue.add(neighbor) }
            }
            return result
        }
    }
}
