/*
 * Message parts, payload and headers, each paired with its lowercase label.
 */
package io.ralraro.studio.internal.core.studio.examples.messages

internal enum class MessagePart(val label: String) {
    PAYLOAD("payload"),
    HEADERS("headers"),
}
