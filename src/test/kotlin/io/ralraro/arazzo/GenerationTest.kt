/* Generation (J7): external/Helpers.generateWorkflow -> ArazzoSpecGenerator. The licence stand-in refuses every
 * step, so the generator skips each one as its code says; behind that check, the steps' resolvers are run the way the
 * generator folds them (last step first) and the second step's path parameter is bound to the first step's output. */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.config.RunMode
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue.LiteralOrExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Both tests use the same two-step flow. The first runs generateFromText end to end; the second
 * rebuilds the per-step resolution from the converted specification and checks what each step is
 * given.
 */
class GenerationTest {
    @TempDir
    lateinit var dir: File

    /**
     * Pet requires only name, createPet's body requires name, and getPet takes an integer path
     * parameter petId.
     */
    private val petsApi = """
        openapi: 3.0.3
        info: {title: Pets, version: "1.0"}
        paths:
          /pets:
            post:
              operationId: createPet
              requestBody:
                content: {application/json: {schema: {type: object, required: [name], properties: {name: {type: string}}}}}
              responses:
                "201":
                  description: created
                  content: {application/json: {schema: {${'$'}ref: '#/components/schemas/Pet'}}}
          /pets/{petId}:
            get:
              operationId: getPet
              parameters: [{name: petId, in: path, required: true, schema: {type: integer}}]
              responses:
                "200":
                  description: ok
                  content: {application/json: {schema: {${'$'}ref: '#/components/schemas/Pet'}}}
        components:
          schemas:
            Pet: {type: object, required: [name], properties: {id: {type: integer}, name: {type: string}}}
    """.trimIndent()

    /**
     * The steps name only their operations, with no parameters, body or outputs, so whatever they
     * carry afterwards comes from the generation. The source here is named petsApi.
     */
    private val flow = """
        arazzo: 1.0.1
        info: {title: Pets, version: "1.0"}
        sourceDescriptions: [{name: petsApi, url: ./pets.yaml, type: openapi}]
        workflows:
          - workflowId: adopt
            steps:
              - stepId: create
                operationId: createPet
              - stepId: fetch
                operationId: getPet
    """.trimIndent()

    /**
     * Settings are tied to the Arazzo file path given and to RunMode.UNKNOWN.
     */
    private fun loader(file: File) = SettingsLoader.forMode(loadRalraroConfigIfAvailableElseDefault(), file, RunMode.UNKNOWN)

    @Test
    fun `with no licence every step is skipped and the workflow comes back without steps`() {
        File(dir, "pets.yaml").writeText(petsApi)
        // The loader points at temp.arazzo.yaml, a path that is checked below not to exist once
        // generation returns.
        val (arazzo, inputs) = ArazzoSpecGenerator.generateFromText(flow, dir, settingsLoader = loader(File(dir, "temp.arazzo.yaml")))
        assertEquals(listOf("adopt"), arazzo.workflows.map { it.workflowId })
        assertTrue(arazzo.workflows.single().steps.isEmpty())
        // The generated document declares 1.1.0 even though the input text says 1.0.1.
        assertEquals("1.1.0", arazzo.arazzo)
        assertTrue(!File(dir, "temp.arazzo.yaml").exists())
        // The inputs object still has one key per workflow even though its steps were all dropped.
        assertEquals(setOf("adopt"), inputs.jsonObject.keys)
    }

    @Test
    fun `behind the licence check a later step's parameter is bound to an earlier step's output`() {
        File(dir, "pets.yaml").writeText(petsApi)
        val file = File(dir, "pets.arazzo.yaml").apply { writeText(flow) }
        // The converted specification lists workflows under steps; this flow has exactly one,
        // taken by single().
        val specification = ArazzoConverter.createFromFile(file, ArazzoSettings(), loader(file)).buildSpecification()
        val workflow = specification.steps.single()
        // The fold runs fetch first and then create. Each step's resolver updates the registry,
        // and finish yields the registry used for the step before it, starting from one built on
        // the specification's resolver. done grows from [fetch] to [fetch, create].
        val (resolvers, registry) = workflow.steps.asReversed().fold(emptyList<OutputResolver>() to RequestRegistry(specification.buildResolver())) { (done, registry), step ->
            val resolver = OutputResolver.resolve(step, workflow, ArazzoSettings())
            (done + resolver) to resolver.finish(resolver.resolveWith(registry))
        }
        // The remaining unbound values are resolved against $inputs for the step ids [create,
        // fetch], giving the inputs per step and the bindings tagged with their step id.
        val (inputs, bindings) = registry.resolve("\$inputs", workflow.steps.map { it.stepId })
        // Reversing restores step order [create, fetch]; each resolver builds its step only from
        // the bindings that carry its own step id.
        val (create, fetch) = resolvers.asReversed().map { resolver -> resolver.createStep(bindings.filter { it.stepId == resolver.stepId }) as HttpStep }

        // The body's "id" fills "petId" (matched under the schema name Pet); being optional, its absence ends the run.
        assertEquals(Parameter2("petId", ParameterLocation.PATH, LiteralOrExpression(ArazzoValue.from("\$steps.create.outputs.responseBodyId"))), fetch.parameters.single())
        // responseBodyId is the output name that fetch's parameter expression refers to.
        assertEquals(mapOf("responseBodyId" to OutputValue.Expression(ArazzoExpression("\$response.body#/id"))), create.outputs)
        // The success action idIsMissing tests the same body pointer that the output reads.
        assertEquals(listOf("idIsMissing" to "\$response.body#/id == null"), create.onSuccess.map { it.name to it.criteria.single().condition })
        // What no earlier step gives becomes a workflow input: the create step's body.
        assertEquals(ArazzoValue.from("\$inputs.create.requestBody"), create.requestBody?.payload)
        // fetch's only parameter is bound to create's output, so create is the only step that
        // needs inputs.
        assertEquals(setOf("create"), inputs.keys)
    }
}
