/*
 * Binds a server socket to port zero so the system assigns a free port, reads that port, and
 * closes the socket before returning it.
 */
package io.ralraro.async.internal

import java.net.ServerSocket

class PortFinder {
    fun findFreePort(): Int {
        return ServerSocket(0).use { it.localPort }.takeIf { it > 0 } ?: throw RuntimeException("Could not find a free port")
    }
}
