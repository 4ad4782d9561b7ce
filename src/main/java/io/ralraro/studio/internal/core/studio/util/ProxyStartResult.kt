/*
 * Works out where a proxy listens. A port range is "from-to" or a single port. resolvePort gives
 * the first free port of the range, or 9000 when no range is set; formatHost puts an IPv6 literal
 * in brackets so that it can be followed by ":port".
 */
package io.ralraro.studio.internal.core.studio.util

import java.net.ServerSocket

object ProxyStartResult {
    private const val DEFAULT_PORT = 9000

    fun portRange(range: String?): IntRange? {
        val bounds = range?.split("-")?.map { it.trim().toIntOrNull() ?: return null } ?: return null
        return when (bounds.size) {
            1 -> bounds[0]..bounds[0]
            2 -> bounds[0]..bounds[1]
            else -> null
        }
    }

    fun resolvePort(range: String?): Int {
        val ports = portRange(range) ?: return DEFAULT_PORT
        return ports.firstOrNull { port -> runCatching { ServerSocket(port).close() }.isSuccess } ?: ports.first
    }

    fun formatHost(host: String): String = if (':' in host && !host.startsWith("[")) "[$host]" else host
}
