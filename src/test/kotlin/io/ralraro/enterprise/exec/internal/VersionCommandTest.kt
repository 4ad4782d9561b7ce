/* The root command answers --version with the Enterprise line and then the Core line. */
package io.ralraro.enterprise.exec.internal

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import picocli.CommandLine
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Builds a picocli CommandLine directly on LoggingConfigurer, with only its output captured. The
 * captured text is trimmed at the end first, so the trailing newline does not add a third, empty
 * entry to lines().
 */
class VersionCommandTest {
    @Test
    fun `version option prints the enterprise and core versions`() {
        val out = StringWriter()
        val commandLine = CommandLine(LoggingConfigurer()).setOut(PrintWriter(out))

        val exitCode = commandLine.execute("--version")

        assertEquals(0, exitCode)
        assertEquals(
            listOf("Ralraro Enterprise v1.31.0(adca1fca)", "Ralraro Core v1.31.0"),
            out.toString().trimEnd().lines(),
        )
    }
}
