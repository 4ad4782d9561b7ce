/*
 * Gives every key path of a step's outputs the output name it is published under. Each key path
 * comes with a proposed name; a name already taken, by an excluded name (the step's declared
 * outputs) or by an earlier key path, gets the first free numeric suffix ("id", "id2", "id3").
 * Key paths keep their order.
 */
package io.ralraro.arazzo.internal.generation

internal class Request(private val requests: Map<String, String>, private val excluded: Set<String> = emptySet()) {
    fun resolveAll(): Map<String, String> {
        val taken = excluded.toMutableSet()
        return requests.mapValues { (_, proposed) ->
            val name = if (proposed !in taken) proposed else generateSequence(2) { it + 1 }.map { "$proposed$it" }.first { it !in taken }
            taken.add(name)
            name
        }
    }
}
