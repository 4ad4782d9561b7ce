/*
 * The OpenAPI validate and examples jobs as their commands run them: examples are generated, an
 * example broken by hand fails validation until fix repairs it, the dictionary collects example
 * values, and two examples with the same request are competing: an error under STRICT detection,
 * a warning under LENIENT.
 */
package io.ralraro.openapi

import application.validate.ValidateCommandOptions
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.enterprise.exec.internal.ExamplesCommand2
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.FailureLevel
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.internal.application.ValidateCommandRunner
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File

class ExamplesTest {
    /**
     * picocli's execute catches errors and returns the exit code as an Int. The tests assert 0 or
     * 1 instead of catching exceptions.
     */
    private fun examples(vararg args: String): Int = CommandLine(ExamplesCommand2()).execute(*args)

    @Test
    fun `generated examples validate, a broken one is fixed, and the dictionary collects their values`(@TempDir dir: File) {
        val spec = dir.resolve("pets.yaml").apply { writeText(petsSpec) }
        // generate takes the spec path as a positional argument; the later subcommands take it
        // through --spec-file.
        assertEquals(0, examples("generate", spec.path))
        // Examples land in a folder named after the spec plus _examples, next to it. listFiles
        // returns null if that folder is missing, and sorting by name fixes the order used below.
        val generated = dir.resolve("pets_examples").listFiles()!!.sorted()
        // Each file is named operationId_status, one for each declared 2xx response. The 404 of
        // getPet gets no file.
        assertEquals(listOf("createPet_201.json", "getPet_200.json"), generated.map { it.name })
        assertEquals(0, examples("validate", "--spec-file", spec.path))

        // After sorting, the last file is getPet_200.json.
        val getPet = generated.last()
        // Every "name" key with a string value is rewritten to the number 42. This breaks Pet's
        // string name.
        getPet.writeText(getPet.readText().replace(Regex(""""name"\s*:\s*"[^"]*""""), "\"name\": 42"))
        // Validation now exits with 1 because of the altered example.
        assertEquals(1, examples("validate", "--spec-file", spec.path))
        // The fix command must bring the example back into line with the spec, so the next
        // validate succeeds.
        assertEquals(0, examples("fix", "--spec-file", spec.path))
        assertEquals(0, examples("validate", "--spec-file", spec.path))

        // The dictionary is written as pets_dictionary.json beside the spec. The check only looks
        // for the name key, not its value.
        assertEquals(0, examples("dictionary", "--spec-file", spec.path))
        assertTrue(dir.resolve("pets_dictionary.json").readText().contains("\"name\""))
    }

    @Test
    fun `competing examples fail validation under strict detection only`(@TempDir dir: File) {
        val spec = dir.resolve("pets.yaml").apply { writeText(petsSpec) }
        assertEquals(0, examples("generate", spec.path))
        val examplesDir = dir.resolve("pets_examples")
        // The generated example is read back and copied under a new name into a second file. The
        // two files therefore carry the same request.
        val original = ScenarioStub.readFromFile(examplesDir.resolve("getPet_200.json"))
        examplesDir.resolve("getPet_200_again.json").writeText(original.copy(name = "again").toJSON().toStringLiteral())
        val options = ValidateCommandOptions().apply { specFiles = listOf(spec) }

        // A separate runner is used for each failure level, so neither call sees state from the
        // other.
        assertEquals(ExitCode.FAILURE, ValidateCommandRunner().validateSpecification(options, FailureLevel.STRICT))
        assertEquals(ExitCode.SUCCESS, ValidateCommandRunner().validateSpecification(options, FailureLevel.LENIENT))
    }
}
