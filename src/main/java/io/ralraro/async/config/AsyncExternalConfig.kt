/*
 * Extra client settings for external brokers (key to value); the in-memory broker takes none.
 */
package io.ralraro.async.config

class AsyncExternalConfig(val properties: Map<String, String> = emptyMap())
