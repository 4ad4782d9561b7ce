/*
 * Shared set-up of the OpenAPI example commands: console logging, with debug output only when
 * asked for.
 */
package io.ralraro.openapi.application

import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.PrinterLog
import io.ralraro.core.log.setLogger

object RalraroOpenAPICommand {
    fun configureLogger(debug: Boolean) {
        setLogger(PrinterLog(listOf(ConsolePrinter), debug))
    }
}
