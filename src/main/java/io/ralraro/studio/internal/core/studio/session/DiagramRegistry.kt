/*
 * Holds the latest diagram of each flow of each running mock, as rendered by the function given
 * when it was registered.
 */
package io.ralraro.studio.internal.core.studio.session

import java.util.concurrent.ConcurrentHashMap

class DiagramRegistry {
    private val diagrams = ConcurrentHashMap<Pair<String, String>, String>()

    fun register(mockId: String, flowName: String, diagram: String, render: (String) -> String) {
        diagrams[mockId to flowName] = render(diagram)
    }
}
