/*
 * Builds the lint server's structured log entries. create checks the component against a fixed set
 * and the event for blankness, puts the base fields first, adds the caller's fields, and wraps the
 * result as a JSONObjectValue. toLogString then writes that object as one compact JSON line with a
 * shared writer.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.databind.SerializationFeature
import io.ralraro.core.log.LogMessage
import io.ralraro.core.utilities.toValue
import io.ralraro.core.value.JSONObjectValue
import java.time.Instant

class LintServerLogMessage private constructor(
    private val jsonObject: JSONObjectValue,
) : LogMessage {
    override fun toJSONObject(): JSONObjectValue = jsonObject

    override fun toLogString(): String = writer.writeValueAsString(jsonObject.toNativeValue())

    companion object FACTORY {
        private val writer: ObjectWriter = ObjectMapper().writer()
            .without(SerializationFeature.INDENT_OUTPUT)
        private val allowedComponents = setOf("server", "http", "config", "insights")

        fun create(
            level: LogLevel,
            component: String,
            event: String,
            fields: Map<String, Any> = emptyMap(),
            timestamp: Instant = Instant.now(),
        ): LintServerLogMessage {
            // An unknown component throws IllegalArgumentException instead of logging.
            require(component in allowedComponents) { "Unsupported lint-server log component." }
            require(event.isNotBlank()) { "Lint-server log event must not be blank." }
            val entries = mutableMapOf<String, Any>(
                "timestamp" to timestamp.toString(),
                "level" to level.name,
                "service" to "lint-server",
                "component" to component,
                "event" to event,
            )
            // Caller fields are added after the base fields, so a caller field named level or
            // event overwrites the base value.
            entries.putAll(fields)
            return LintServerLogMessage(entries.toValue() as JSONObjectValue)
        }
    }
}
