/* integer-schema-must-define-maximum/-minimum and json-property-names on component schemas. */
package io.ralraro.linter.internal.rules

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SchemaRulesTest {
    /**
     * The fixture covers several bound cases: Age has only a minimum, weight has both bounds, and
     * tagCount uses the 3.1 type list [integer, 'null'] with no bounds. years is nested one object
     * deeper, inside owner.
     */
    private val document = """
        openapi: 3.1.0
        info: {title: t, version: '1'}
        paths: {}
        components:
          schemas:
            Age: {type: integer, minimum: 0}
            Pet:
              type: object
              properties:
                weight: {type: number, minimum: 0, maximum: 90}
                pet_name: {type: string}
                tagCount: {type: [integer, 'null']}
                owner:
                  type: object
                  properties:
                    years: {type: integer}
    """

    @Test
    fun `numeric component schemas and their direct properties need both bounds`() {
        // Age lacks only a maximum. tagCount counts as an integer through its type list and lacks
        // both bounds. owner.years lacks both as well but is not a direct property of a component
        // schema, so it is not reported.
        assertEquals(
            listOf("#/components/schemas/Age/maximum", "#/components/schemas/Pet/properties/tagCount/maximum"),
            findings("integer-schema-must-define-maximum", document),
        )
        // Age declares minimum 0, so only tagCount is missing a minimum.
        assertEquals(
            listOf("#/components/schemas/Pet/properties/tagCount/minimum"),
            findings("integer-schema-must-define-minimum", document),
        )
    }

    @Test
    fun `property names must be camelCase`() {
        // tagCount already is camelCase; only the snake_case pet_name is reported.
        assertEquals(
            listOf("#/components/schemas/Pet/properties/pet_name"),
            findings("json-property-names", document),
        )
    }

    @Test
    fun `schemas of a Swagger 2 document are not component schemas`() {
        // A Swagger 2 integer under definitions, with neither bound.
        val swagger = "swagger: '2.0'\ninfo: {title: t, version: '1'}\npaths: {}\ndefinitions:\n  N: {type: integer}\n"
        // No finding is expected, because only OpenAPI 3 components/schemas are checked.
        assertEquals(emptyList<String>(), findings("integer-schema-must-define-maximum", swagger))
    }
}
