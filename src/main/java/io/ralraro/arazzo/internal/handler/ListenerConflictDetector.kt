/*
 * Checks mock listener endpoints for pairs that would clash and throws a ContractException listing
 * every such pair. A clash needs two different source types, the same port and overlapping hosts.
 * Endpoints are deduplicated first, then each pair is compared once. Hosts are normalized before
 * they are matched against the wildcard and loopback sets.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.core.pattern.ContractException

object ListenerConflictDetector {
    /**
     * After normalization, any host in this set overlaps every other host on the same port.
     */
    private val wildcardHosts = setOf("0.0.0.0", "::", "")
    private val localHosts = setOf("localhost", "127.0.0.1", "::1")

    fun reportConflicts(endpoints: List<MockListenerEndpoint>) {
        // distinct uses data class equality, so repeated identical endpoints are checked only
        // once.
        val conflicts = findConflicts(endpoints.distinct())
        if (conflicts.isEmpty()) return
        throw ContractException(
            buildString {
                appendLine("Mock listener conflicts detected:")
                conflicts.forEach { (first, second) ->
                    appendLine("- ${first.toDisplayName()} and ${second.toDisplayName()} overlap at ${first.host}:${first.port} and ${second.host}:${second.port}")
                }
                append("Configure distinct bind addresses or ports.")
            }
        )
    }

    /**
     * Element i is compared only with later elements, so n endpoints give n(n-1)/2 checks, and
     * each conflict appears once, in list order.
     */
    private fun findConflicts(endpoints: List<MockListenerEndpoint>): List<Pair<MockListenerEndpoint, MockListenerEndpoint>> {
        return endpoints.flatMapIndexed { index, first ->
            endpoints.drop(index + 1)
                .filter { second -> conflictsWith(first, second) }
                .map { second -> first to second }
        }
    }

    private fun conflictsWith(first: MockListenerEndpoint, second: MockListenerEndpoint): Boolean {
        // Endpoints of the same type never count as a conflict, even on an identical host and
        // port.
        if (first.type == second.type) return false
        if (first.port != second.port) return false
        return hostsOverlap(first.host, second.host)
    }

    private fun hostsOverlap(firstHost: String, secondHost: String): Boolean {
        val normalizedFirst = normalizeHost(firstHost)
        val normalizedSecond = normalizeHost(secondHost)
        if (normalizedFirst == normalizedSecond) return true
        // For example, "[::]" normalizes to "::", so it overlaps any host on the same port.
        if (normalizedFirst in wildcardHosts || normalizedSecond in wildcardHosts) return true
        return normalizedFirst in localHosts && normalizedSecond in localHosts
    }

    /**
     * For example, " [::1] " becomes "::1" and "LOCALHOST." becomes "localhost", so the bracketed,
     * dotted or uppercase forms match the sets above.
     */
    private fun normalizeHost(host: String): String {
        return host.trim()
            .removePrefix("[")
            .removeSuffix("]")
            .trimEnd('.')
            .lowercase()
    }
}
