/*
 * Sends java.util.logging records to the program's logger instead of JUL's own console handler:
 * records below INFO become debug output, the rest are logged, with any attached throwable.
 */
package io.ralraro.enterprise.executable

import io.ralraro.core.log.logger
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.SimpleFormatter

object JULForwarder {
    private val handler = object : Handler() {
        private val messageFormatter = SimpleFormatter()

        override fun publish(record: LogRecord) {
            val message = "${record.loggerName}: ${messageFormatter.formatMessage(record)}"
            val thrown = record.thrown
            when {
                record.level.intValue() < Level.INFO.intValue() ->
                    logger.debug(if (thrown == null) message else message + System.lineSeparator() + thrown.stackTraceToString())
                thrown != null -> logger.log(thrown, message)
                else -> logger.log(message)
            }
        }

        override fun flush() {}

        override fun close() {}
    }

    /** Replaces the root logger's handlers with the forwarding one; calling it again changes nothing. */
    fun forward() {
        val root = LogManager.getLogManager().getLogger("")
        root.handlers.filter { it !== handler }.forEach(root::removeHandler)
        if (handler !in root.handlers) root.addHandler(handler)
    }
}
