/*
 * Where a Kafka AsyncAPI server's broker runs: started in memory by the mock, or an external broker
 * reached at its address.
 */
package io.ralraro.async.internal.client.config

enum class BrokerType(val value: String) {
    IN_MEMORY("in-memory"),
    EXTERNAL("external");

    companion object {
        fun fromValue(value: String): BrokerType = entries.firstOrNull { it.value == value }
            ?: throw IllegalArgumentException("Kafka AsyncAPI server type must be in-memory or external.")
    }
}
