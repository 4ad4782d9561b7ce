/* Stand-in for the outside library io.ralraro.core.log (printers): written from this project's callers, called members only.
 * Where log messages are written: the console or a text file in a log directory. */
package io.ralraro.core.log

import java.io.File

interface LogPrinter {
    fun print(msg: LogMessage)
}

object ConsolePrinter : LogPrinter {
    override fun print(msg: LogMessage) = println(msg.toLogString())
}

/** A log file named fileName inside dir; the directory is made on first write. */
class LogDirectory(private val dir: File, private val fileName: String) {
    @Synchronized
    fun appendLine(text: String) {
        dir.mkdirs()
        File(dir, fileName).appendText(text + System.lineSeparator())
    }
}

class TextFilePrinter(private val directory: LogDirectory) : LogPrinter {
    override fun print(msg: LogMessage) = directory.appendLine(msg.toLogString())
}
