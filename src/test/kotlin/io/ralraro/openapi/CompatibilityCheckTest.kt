/*
 * The OpenAPI backward-compatibility check as the backward-compatibility-check command runs it:
 * a changed specification that only adds an optional field passes against the committed version;
 * one that removes an operation fails.
 */
package io.ralraro.openapi

import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.core.git.SystemGit
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.openapi.internal.application.OpenApiCompatibilityCheck
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CompatibilityCheckTest {
    /**
     * The baseline for the check is set up in four steps. The unchanged petsSpec is written and
     * committed to a fresh repository in dir. The working copy is then overwritten with
     * changedSpec. Finally the check runs with targetPath pointing at that directory.
     */
    private fun check(dir: File, changedSpec: String): ExitCode {
        val spec = dir.resolve("pets.yaml").apply { writeText(petsSpec) }
        val git = SystemGit(dir.path)
        git.run("init", "-q")
        git.run("add", "pets.yaml")
        // Passing user.name and user.email through -c lets the commit succeed on machines with no
        // git identity configured.
        git.run("-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-q", "-m", "spec")
        spec.writeText(changedSpec)
        return OpenApiCompatibilityCheck().runCheck(BackwardCompatibilityCheckOptions().apply { targetPath = dir.path })
    }

    @Test
    fun `adding an optional field is backward compatible`(@TempDir dir: File) {
        // The search text must match petsSpec's Pet properties line exactly, because replace is
        // literal. The added tag property is not in Pet's required list, so it is optional.
        val changed = petsSpec.replace("properties: { id: { type: integer }, name: { type: string } }",
            "properties: { id: { type: integer }, name: { type: string }, tag: { type: string } }")
        assertEquals(ExitCode.SUCCESS, check(dir, changed))
    }

    @Test
    fun `removing an operation is not backward compatible`(@TempDir dir: File) {
        // The result keeps everything before the /pets/{id} path item and resumes after the 404
        // schema line, which is the last line of that item. For example, the text picks up again
        // at "components:", so getPet is removed and createPet stays.
        val changed = petsSpec.substringBefore("  /pets/{id}:") + petsSpec.substringAfter("schema: { type: object, properties: { message: { type: string } } }\n")
        assertEquals(ExitCode.FAILURE, check(dir, changed))
    }
}
