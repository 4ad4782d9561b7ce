/* The config command as the CLI registers it: validate a good and a bad config, and remove a filter through update. */
package application

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ConfigCommandTest {
    @TempDir
    lateinit var dir: File

    /**
     * Each call overwrites the same ralraro.yaml in the temporary directory. trimIndent strips the
     * margin of multi-line texts.
     */
    private fun config(text: String) = File(dir, "ralraro.yaml").apply { writeText(text.trimIndent()) }

    /**
     * execute returns the command's exit code instead of throwing, so each case is checked through
     * that number.
     */
    private fun run(vararg args: String) = ConfigCommand.commandLine().execute(*args)

    @Test
    fun `validate accepts a good config and rejects a bad one`() {
        assertEquals(0, run("validate", config("version: 3\nsystemUnderTest: {}").path))
        // systemUnderTest given as a scalar (5) instead of a mapping is rejected with exit code 1.
        assertEquals(1, run("validate", config("version: 3\nsystemUnderTest: 5").path))
    }

    @Test
    fun `update remove-filter takes the filter off the system under test`() {
        // The local source points at directory ".", so the spec named in the config must exist
        // beside ralraro.yaml.
        File(dir, "api.yaml").writeText("openapi: 3.0.3\ninfo: {title: api, version: '1'}\npaths: {}\n")
        val file = config(
            """
            version: 3
            systemUnderTest:
              service: {${'$'}ref: "#/components/services/api"}
            components:
              sources:
                local: {filesystem: {directory: .}}
              services:
                api:
                  definitions:
                    - definition: {source: {${'$'}ref: "#/components/sources/local"}, specs: [api.yaml]}
                  runOptions: {${'$'}ref: "#/components/runOptions/apiTest"}
              runOptions:
                apiTest:
                  openapi: {type: test, baseUrl: "http://localhost:9000", filter: "PATH='/orders'"}
            """
        )

        // The filter sits in runOptions, reached through two $ref steps from systemUnderTest. Its
        // disappearance shows update follows the references before removing the key.
        assertEquals(0, run("update", "remove-filter", "--config", file.path, "--system-under-test"))
        assertFalse(file.readText().contains("filter"))
    }
}
