/*
 * Describes a spec channel, its messages, serving servers and address.
 */
package io.ralraro.async.internal.spec

data class Channel(
    val name: String,
    val messages: Map<String, Any>,
    val servers: Set<Server>,
    val address: String
)
