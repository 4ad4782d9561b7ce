/*
 * The program's start as `java -jar` runs it, through the command line RalraroEnterprise executes:
 * --version, a command of the tree (config validate, after the banner) and an unknown command.
 */
package io.ralraro.enterprise

import io.ralraro.enterprise.exec.internal.MainCommandLine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Runs the program's command line with its standard and error output captured in two StringWriters
 * and checks three things: the exit code, the text printed by --version, and that `config
 * validate` prints the version lines and a blank line before its own result. An unknown subcommand
 * must exit 2 with its name in the error text. The writers are instance fields, and JUnit makes a
 * new instance for each test, so each test starts with empty buffers.
 */
class StartTest {
    private val out = StringWriter()
    private val err = StringWriter()

    private fun ralraro(vararg args: String): Int =
        MainCommandLine.buildCommandLine().setOut(PrintWriter(out, true)).setErr(PrintWriter(err, true)).execute(*args)

    @Test
    fun `--version prints the two version lines, and a command runs after the banner`(@TempDir dir: File) {
        assertEquals(0, ralraro("--version"))
        assertEquals(listOf("Ralraro Enterprise v1.31.0(adca1fca)", "Ralraro Core v1.31.0"), out.toString().trimEnd().lines())

        // Empties the captured --version text so the next assertion sees only the validate run,
        // which prints the same two version lines as its banner.
        out.buffer.setLength(0)
        val config = File(dir, "ralraro.yaml").apply { writeText("version: 3\n") }
        assertEquals(0, ralraro("config", "validate", config.path), err.toString())
        assertEquals(listOf("Ralraro Enterprise v1.31.0(adca1fca)", "Ralraro Core v1.31.0", "", "${config.path} is a valid configuration."), out.toString().trimEnd().lines())
    }

    @Test
    fun `an unknown command exits 2 naming it`() {
        assertEquals(2, ralraro("frobnicate"))
        assertTrue(err.toString().contains("'frobnicate'"), err.toString())
    }
}
