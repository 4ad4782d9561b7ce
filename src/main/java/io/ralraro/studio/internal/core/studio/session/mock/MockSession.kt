/*
 * A mock running inside a studio session: it publishes its messages to the session and sends a
 * final message when stopped.
 */
package io.ralraro.studio.internal.core.studio.session.mock

import io.ralraro.studio.internal.core.studio.session.MockMessage

interface MockSession {
    val mockId: String
    fun publish(message: MockMessage)
    fun stop()
}
