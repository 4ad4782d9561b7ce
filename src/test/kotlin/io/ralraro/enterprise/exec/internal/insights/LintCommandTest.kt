/* `lint` and `lint get-rules` run as the command tree runs them, on specs written to a temporary folder. */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path

/**
 * Runs LintCommand through picocli with its standard output captured and its error output
 * discarded. The specs are tiny OpenAPI 3.0.3 documents in which only the tags list varies. The
 * exit codes checked are 0 for a clean spec and 1 for a broken rule. Exit 2 is checked for usage
 * errors: a folder with no spec, a profiles-only config used without --profile, and a rule the
 * linter does not know.
 */
class LintCommandTest {
    @TempDir
    lateinit var dir: Path

    private val out = StringWriter()

    private fun lint(vararg args: String): Int =
        CommandLine(LintCommand()).setOut(PrintWriter(out)).setErr(PrintWriter(StringWriter())).execute(*args)

    /**
     * The tags text goes straight under the tags key, so callers pass indented "  - name:" lines.
     * The spec's path is returned as a string, ready to use as a command argument.
     */
    private fun spec(name: String, tags: String) = dir.resolve(name).also {
        Files.writeString(it, "openapi: 3.0.3\ninfo: {title: t, version: '1'}\ntags:\n$tags\npaths: {}\n")
    }.toString()

    @Test
    fun `a broken rule fails the run and the SARIF result names the rule and the place`() {
        assertEquals(1, lint(spec("api.yaml", "  - name: pets\n  - name: pets")))

        val result = ObjectMapper().readTree(out.toString()).at("/runs/0/results/0")
        assertEquals("no-duplicated-tag-names", result["ruleId"].asText())
        val location = result.at("/locations/0/physicalLocation")
        assertEquals(true, location.at("/artifactLocation/uri").asText().endsWith("api.yaml"))
        assertEquals(5, location.at("/region/startLine").asInt())
    }

    @Test
    fun `a clean document passes`() {
        assertEquals(0, lint(spec("api.yaml", "  - name: pets")))
    }

    @Test
    fun `a folder without a specification is a usage error`() {
        Files.writeString(dir.resolve("notes.yaml"), "title: not an API\n")
        assertEquals(2, lint(dir.toString()))
    }

    @Test
    fun `a config profile can turn the broken rule off, and an unknown rule in it is a usage error`() {
        val config = dir.resolve("linter.yaml")
        Files.writeString(config, "profiles:\n  relaxed:\n    rules:\n      no-duplicated-tag-names: off\n  other: {}\n")
        val target = spec("api.yaml", "  - name: pets\n  - name: pets")
        assertEquals(0, lint("--config", config.toString(), "--profile", "relaxed", target))
        // The same config without --profile exits 2 instead of linting.
        assertEquals(2, lint("--config", config.toString(), target))

        // The config is replaced by top-level rules that name a rule the linter does not have.
        Files.writeString(config, "rules:\n  no-such-rule: error\n")
        assertEquals(2, lint("--config", config.toString(), target))
    }

    @Test
    fun `get-rules writes the rules catalogue as JSON`() {
        assertEquals(0, lint("get-rules", "--format", "json"))

        // The catalogue is read from a fixed report path under build/, relative to the working
        // directory, rather than from the captured output.
        val catalogue = ObjectMapper().readTree(Path.of("build/reports/ralraro/lint/openapi/rules-report.json").toFile())
        assertEquals(
            listOf(
                "integer-schema-must-define-maximum", "integer-schema-must-define-minimum", "json-property-names",
                "no-ambiguous-paths", "no-apikey-in-query-parameters", "204-no-content-type",
                "no-credentials-in-path-parameters", "no-duplicated-tag-names",
            ),
            catalogue["rules"].map { it["id"].asText() },
        )
    }
}
