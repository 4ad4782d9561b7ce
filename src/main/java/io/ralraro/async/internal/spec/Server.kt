/*
 * Describes a named server by host and protocol.
 */
package io.ralraro.async.internal.spec

data class Server(
    val name: String,
    val host: String,
    val protocol: String
)
