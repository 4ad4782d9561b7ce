/*
 * LintLogger: the lint server's structured logging entry point. Each call names a component
 * (server, http, config or insights), an event and its fields; null field values are left out.
 * info always logs; debug, debug2 and logEvent (request stage events) log only with --debug; error
 * adds the throwable's type and first stack frames and also logs only with --debug.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.enterprise.exec.internal.insights.debug as debugLog
import io.ralraro.enterprise.exec.internal.insights.error as errorLog
import io.ralraro.enterprise.exec.internal.insights.info as infoLog

internal object LintLogger {
    fun info(component: String, event: String, fields: Map<String, Any?> = emptyMap()) =
        infoLog(component, event, fields.present())

    fun debug(component: String, event: String, fields: Map<String, Any?> = emptyMap()) =
        debugLog(component, event, fields.present())

    fun debug2(component: String, event: String, fields: Map<String, Any?> = emptyMap()) = debug(component, event, fields)

    fun logEvent(category: String, event: String, fields: Map<String, Any?>) = debug(category, event, fields)

    fun error(component: String, event: String, fields: Map<String, Any?>, throwable: Throwable) =
        errorLog(component, event, fields.present(), throwable)

    private fun Map<String, Any?>.present(): Map<String, Any> =
        buildMap { this@present.forEach { (key, value) -> if (value != null) put(key, value) } }
}
