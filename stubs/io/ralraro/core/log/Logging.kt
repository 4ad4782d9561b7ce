/* Stand-in for the outside library io.ralraro.core.log (the program's logger): written from this project's callers, called
 * members only. Messages go to printers; debug output only when debug logging is on; info output can be paused. */
package io.ralraro.core.log

import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue

interface LogMessage {
    fun toJSONObject(): JSONObjectValue
    fun toLogString(): String
}

class StringLog(private val message: String) : LogMessage {
    override fun toJSONObject(): JSONObjectValue = JSONObjectValue(mapOf("message" to StringValue(message)))
    override fun toLogString(): String = message
}

/** Tags console output of one kind (detail or traffic) that an agent run leaves out. */
interface ConsoleLogKind

interface LogStrategy {
    fun log(msg: LogMessage)
    fun log(message: String) = log(StringLog(message))
    fun log(t: Throwable)
    fun log(t: Throwable, message: String)
    fun log(msg: LogMessage, kind: ConsoleLogKind) = log(msg)
    fun debug(msg: LogMessage)
    fun debug(message: String) = debug(StringLog(message))
    /** Separates one block of output from the next with a blank line. */
    fun boundary()
    fun disableInfoLogging()
    fun enableInfoLogging()
}

/** Prints to each printer; errors always, information unless paused, debug output only when debugEnabled. */
open class PrinterLog(private val printers: List<LogPrinter>, private val debugEnabled: Boolean) : LogStrategy {
    @Volatile private var infoEnabled = true
    private var afterBoundary = false

    override fun log(msg: LogMessage) {
        if (infoEnabled) print(msg)
    }

    override fun log(t: Throwable) = print(StringLog(describe(t)))

    override fun log(t: Throwable, message: String) = print(StringLog(message + System.lineSeparator() + describe(t)))

    override fun debug(msg: LogMessage) {
        if (debugEnabled) print(msg)
    }

    @Synchronized
    override fun boundary() {
        if (!infoEnabled || afterBoundary) return
        print(StringLog(""))
        afterBoundary = true
    }

    override fun disableInfoLogging() { infoEnabled = false }

    override fun enableInfoLogging() { infoEnabled = true }

    private fun describe(t: Throwable): String =
        if (debugEnabled) exceptionCauseMessage(t) + System.lineSeparator() + t.stackTraceToString() else exceptionCauseMessage(t)

    @Synchronized
    private fun print(msg: LogMessage) {
        afterBoundary = false
        printers.forEach { it.print(msg) }
    }
}

/** Console logging with debug output shown. */
class Verbose(printer: LogPrinter) : PrinterLog(listOf(printer), true)

/** Leaves out HTTP traffic and tagged console output, and hands everything else to the delegate. */
class AgentConsoleLogger(private val delegate: LogStrategy) : LogStrategy by delegate {
    override fun log(msg: LogMessage) {
        if (msg !is HttpLogMessage) delegate.log(msg)
    }

    override fun log(msg: LogMessage, kind: ConsoleLogKind) {}
}

@Volatile
var logger: LogStrategy = PrinterLog(listOf(ConsolePrinter), false)

@JvmName("replaceLogger")
fun setLogger(strategy: LogStrategy) {
    logger = strategy
}

fun newLogger(printers: List<LogPrinter>, config: io.ralraro.core.config.LoggingConfiguration): LogStrategy =
    PrinterLog(printers, config.debug)

/** Runs the block with the agent logger in place, then puts the previous logger back. */
fun <T> withAgentConsoleLogger(block: () -> T): T {
    val previous = logger
    if (previous !is AgentConsoleLogger) logger = AgentConsoleLogger(previous)
    try {
        return block()
    } finally {
        logger = previous
    }
}

fun consoleLog(message: String) = logger.log(message)
fun consoleLog(t: Throwable) = logger.log(t)
fun consoleLog(t: Throwable, message: String) = logger.log(t, message)
fun consoleLog(log: LogMessage) = logger.log(log)
fun consoleLog(message: String, kind: ConsoleLogKind) = logger.log(StringLog(message), kind)
fun consoleDebug(message: String) = logger.debug(message)
