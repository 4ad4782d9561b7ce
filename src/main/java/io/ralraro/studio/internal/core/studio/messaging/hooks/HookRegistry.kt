/*
 * The exchanges a studio session has chosen to mock at its proxy: for a method and path, the
 * recorded response the proxy sends instead of forwarding. It outlives each proxy run.
 */
package io.ralraro.studio.internal.core.studio.messaging.hooks

import io.ralraro.core.HttpResponse
import java.util.concurrent.ConcurrentHashMap

class HookRegistry {
    private val mocks = ConcurrentHashMap<Pair<String, String>, HttpResponse>()

    fun mock(method: String, path: String, response: HttpResponse) {
        mocks[method.uppercase() to path] = response
    }

    fun unmock(method: String, path: String) {
        mocks.remove(method.uppercase() to path)
    }

    fun mockFor(method: String?, path: String?): HttpResponse? = mocks[method.orEmpty().uppercase() to path.orEmpty()]
}
