/*
 * A proxy is idle when its last activity is at least the timeout (milliseconds) ago.
 */
package io.ralraro.studio.internal.core.studio.messaging.hooks.proxy

import java.util.Date

object ProxyIdleChecker {
    fun isIdle(lastActivity: Date, timeout: Long): Boolean = System.currentTimeMillis() - lastActivity.time >= timeout
}
