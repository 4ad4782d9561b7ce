/*
 * The validate job on Arazzo documents as ValidateCommand2 hands them to ArazzoValidateEntry: two
 * workflows over a small OpenAPI source with their inputs file are valid (and the OpenAPI file is
 * left to the other validators); an unknown operation, a goto to an unknown step and a workflow
 * calling itself are each named.
 */
package io.ralraro.arazzo

import application.validate.ValidateCommandOptions
import io.ralraro.arazzo.internal.validation.ArazzoValidateEntry
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.FailureLevel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/**
 * Each test writes an OpenAPI source and one or more Arazzo documents into the temporary
 * directory, runs them through validateSpecification at STRICT level, and judges the result by
 * both the exit code and the text printed to the console.
 */
class ArazzoValidateTest {
    /**
     * The Arazzo documents name their source as ./pets.yaml, so the OpenAPI file must be written
     * into this same directory.
     */
    @TempDir
    lateinit var dir: File

    /**
     * createPet answers 201 with a Pet, and getPet takes an integer path parameter petId; the
     * workflows read the Pet's id and name back from these responses. The ${'$'} escapes keep $ref
     * literal inside the raw string.
     */
    private val pets = """
        openapi: 3.0.3
        info: {title: Pets, version: "1"}
        paths:
          /pets:
            post:
              operationId: createPet
              requestBody:
                required: true
                content:
                  application/json:
                    schema: {type: object, required: [name], properties: {name: {type: string}}}
              responses:
                '201':
                  description: created
                  content:
                    application/json:
                      schema: {${'$'}ref: '#/components/schemas/Pet'}
          /pets/{petId}:
            get:
              operationId: getPet
              parameters:
                - {name: petId, in: path, required: true, schema: {type: integer}}
              responses:
                '200':
                  description: the pet
                  content:
                    application/json:
                      schema: {${'$'}ref: '#/components/schemas/Pet'}
        components:
          schemas:
            Pet: {type: object, required: [id, name], properties: {id: {type: integer}, name: {type: string}}}
    """.trimIndent()

    /**
     * Builds a document with a single source named pets. The workflow text is trimmed and then
     * indented by two spaces so that its '- workflowId' items nest under workflows:, which lets
     * callers pass the text at any indent.
     */
    private fun arazzo(workflows: String) = """
        arazzo: 1.0.1
        info: {title: Pets, version: 1.0.0}
        sourceDescriptions:
          - {name: pets, url: ./pets.yaml, type: openapi}
        workflows:
    """.trimIndent() + "\n" + workflows.trimIndent().prependIndent("  ")

    /**
     * create posts the name input and keeps the new id as petId, fetch passes that output as its
     * petId path parameter, and the workflow exposes the fetched name as petName. The failing
     * documents are made by string replacement on this text, so 'operationId: getPet' and
     * 'outputs: {name:' must stay exactly as written.
     */
    private val createAndFetch = """
        - workflowId: createAndFetch
          inputs: {type: object, properties: {name: {type: string}}}
          steps:
            - stepId: create
              operationId: createPet
              requestBody: {contentType: application/json, payload: {name: ${'$'}inputs.name}}
              successCriteria: [{condition: ${'$'}statusCode == 201}]
              outputs: {petId: ${'$'}response.body#/id}
            - stepId: fetch
              operationId: getPet
              parameters: [{name: petId, in: path, value: ${'$'}steps.create.outputs.petId}]
              outputs: {name: ${'$'}response.body#/name}
          outputs: {petName: ${'$'}steps.fetch.outputs.name}
    """.trimIndent()

    /**
     * Returns the written File so it can go straight into validate.
     */
    private fun write(name: String, text: String) = File(dir, name).also { it.writeText(text) }

    /**
     * Gives the exit code together with everything the entry printed; the captured text is echoed
     * afterwards so it still shows in the test log.
     */
    private fun validate(vararg specs: File): Pair<ExitCode, String> {
        val options = ValidateCommandOptions().apply { specFiles = specs.toList() }
        return withCapturedOut { ArazzoValidateEntry().validateSpecification(options, FailureLevel.STRICT) }.also { println(it.second) }
    }

    @Test
    fun `two workflows over an OpenAPI source with their inputs are valid and other files are left alone`() {
        val openApi = write("pets.yaml", pets)
        // adopt calls createAndFetch as a sub-workflow step, passing its own name input as the
        // name parameter and reading the sub-workflow's petName through $outputs.
        val spec = write("pets.arazzo.yaml", arazzo(createAndFetch + "\n" + """
            - workflowId: adopt
              inputs: {type: object, properties: {name: {type: string}}}
              steps:
                - stepId: run
                  workflowId: createAndFetch
                  parameters: [{name: name, value: ${'$'}inputs.name}]
                  outputs: {adopted: ${'$'}outputs.petName}
        """.trimIndent()))
        // One DEFAULT input set is keyed by each workflow id, and the file name repeats the
        // document's base name with the _arazzo_input suffix.
        write("pets.arazzo_input.json", """{"createAndFetch": {"DEFAULT": {"name": "Rex"}}, "adopt": {"DEFAULT": {"name": "Tom"}}}""")

        // Both files are handed over, yet the summary below counts one specification, so this
        // entry does not report on the OpenAPI file.
        val (exitCode, output) = validate(spec, openApi)

        // Each expected phrase doubles as its assertion message, so a failure names the phrase
        // that is missing.
        listOf("pets.arazzo.yaml is valid", "1 specification(s) validated, 0 with errors").forEach { assertTrue(it in output, it) }
        assertEquals(ExitCode.SUCCESS, exitCode)
    }

    @Test
    fun `an unknown operation, a goto to an unknown step and a workflow calling itself are each named`() {
        // pets.yaml is written but not passed to validate; it is reached only through the
        // documents' source url.
        write("pets.yaml", pets)
        // Only the second step's operationId changes, so the unresolved operation is the fault
        // under test.
        val unknownOperation = write("operation.arazzo.yaml", arazzo(createAndFetch.replace("operationId: getPet", "operationId: getPetz")))
        // Inserts an onSuccess goto action named again, aimed at a step id that does not exist.
        // 'outputs: {name:' appears only in the fetch step, and the six spaces keep the restored
        // outputs key level with that step's other keys.
        val unknownStep = write("goto.arazzo.yaml", arazzo(createAndFetch.replace(
            "outputs: {name:", "onSuccess: [{name: again, type: goto, stepId: nowhere}]\n      outputs: {name:"
        )))
        // The only step of loop calls loop itself and nothing gives it another way out.
        val selfCall = write("loop.arazzo.yaml", arazzo("""
            - workflowId: loop
              steps:
                - {stepId: again, workflowId: loop}
        """.trimIndent()))
        // Inputs files are written only for the two documents built from createAndFetch;
        // loop.arazzo.yaml gets none.
        listOf("operation", "goto").forEach { write("$it.arazzo_input.json", """{"createAndFetch": {"DEFAULT": {"name": "Rex"}}}""") }

        val (exitCode, output) = validate(unknownOperation, unknownStep, selfCall)

        // The count of 3 with errors shows that each document is reported on its own.
        listOf(
            "Operation 'getPetz' not found in source description 'pets'",
            "Step 'nowhere' named by action 'again' not found in workflow 'createAndFetch'",
            "Unavoidable workflow call recursion in 'loop'",
            "3 specification(s) validated, 3 with errors",
        ).forEach { assertTrue(it in output, it) }
        assertEquals(ExitCode.FAILURE, exitCode)
    }
}

/** Runs block with System.out captured; gives its result and what it printed. */
fun <T> withCapturedOut(block: () -> T): Pair<T, String> {
    // Collects the bytes printed while block runs.
    val out = ByteArrayOutputStream()
    // Kept so the real console can be restored afterwards.
    val console = System.out
    // Autoflush makes each println reach the buffer at once.
    System.setOut(PrintStream(out, true))
    // The finally block restores the console even when block throws; the exception then propagates
    // and no captured text is returned.
    val result = try {
        block()
    } finally {
        System.setOut(console)
    }
    // toString decodes the buffer with the platform default charset, the same one the PrintStream
    // encoded with.
    return result to out.toString()
}
