/*
 * Queue operations, each paired with the lowercase label used for it.
 */
package io.ralraro.studio.internal.core.studio.examples.messages

internal enum class QueueOperation(val label: String) {
    RECEIVE("receive"),
    SEND("send"),
    RETRY("retry"),
    DLQ("dlq"),
}
