/* no-apikey-in-query-parameters, 204-no-content-type and no-duplicated-tag-names. */
package io.ralraro.linter.internal.rules

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SecurityAndMetadataRulesTest {
    @Test
    fun `api keys in the query are reported in OpenAPI 3 and Swagger 2 documents`() {
        val openApi = """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths: {}
            components:
              securitySchemes:
                inQuery: {type: apiKey, in: query, name: k}
                inHeader: {type: apiKey, in: header, name: k}
        """
        // A Swagger 2 document puts the same query-located key under securityDefinitions.
        val swagger = "swagger: '2.0'\ninfo: {title: t, version: '1'}\npaths: {}\nsecurityDefinitions:\n  k: {type: apiKey, in: query, name: k}\n"
        // inHeader carries the same apiKey type but lives in the header, so only inQuery is
        // reported.
        assertEquals(listOf("#/components/securitySchemes/inQuery"), findings("no-apikey-in-query-parameters", openApi))
        // The pointer follows the Swagger 2 layout and starts at #/securityDefinitions.
        assertEquals(listOf("#/securityDefinitions/k"), findings("no-apikey-in-query-parameters", swagger))
    }

    @Test
    fun `a 204 response with a Content-Type header is reported, also through a reference and where Swagger 2 writes it`() {
        // Four cases are covered. The delete 204 uses lowercase content-type. The 200 has
        // Content-Type but is not a 204. The put 204 reaches its headers only through a $ref. The
        // post 204 has no headers at all.
        val document = """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            paths:
              /a:
                delete:
                  responses:
                    '204': {description: none, headers: {content-type: {schema: {type: string}}}}
                    '200': {description: ok, headers: {Content-Type: {schema: {type: string}}}}
                put:
                  responses:
                    '204': {${'$'}ref: '#/components/responses/Empty'}
                post:
                  responses:
                    '204': {description: none}
            components:
              responses:
                Empty: {description: none, headers: {Content-Type: {schema: {type: string}}}}
        """
        // Both lists are sorted because the test fixes which pointers are reported, not the order
        // in which findings under paths and components arrive. A referenced response is reported
        // once, at the component, not at the put's $ref.
        assertEquals(
            listOf("#/paths/~1a/delete/responses/204/headers", "#/components/responses/Empty/headers").sorted(),
            findings("204-no-content-type", document).sorted(),
        )
        // In Swagger 2, reusable responses sit at the top level under responses. A header there
        // declares type directly rather than through schema.
        val swagger = "swagger: '2.0'\ninfo: {title: t, version: '1'}\npaths:\n  /a:\n    put:\n      responses:\n        '204': {${'$'}ref: '#/responses/Empty'}\nresponses:\n  Empty: {description: none, headers: {Content-Type: {type: string}}}\n"
        // Only the referenced top-level response is reported; the put's $ref site is not.
        assertEquals(listOf("#/responses/Empty/headers"), findings("204-no-content-type", swagger))
    }

    @Test
    fun `a repeated tag name is reported at each repetition and nameless tags are skipped, also in a JSON OpenAPI 3-2 document`() {
        // The tags list by index is: 0 a, 1 nameless, 2 b, 3 a, 4 nameless, 5 a.
        val document = """
            openapi: 3.0.3
            info: {title: t, version: '1'}
            tags: [{name: a}, {description: x}, {name: b}, {name: a}, {description: y}, {name: a}]
            paths: {}
        """
        // The first a (index 0) is not reported; every later repetition is (3 and 5). The nameless
        // tags at 1 and 4 are not counted as duplicates of each other.
        assertEquals(listOf("#/tags/3", "#/tags/5"), findings("no-duplicated-tag-names", document))
        // trimIndent works on JSON text too, so the same findings helper lints a JSON document
        // declaring 3.2.0.
        val json = """
            {
              "openapi": "3.2.0",
              "info": {"title": "t", "version": "1"},
              "tags": [{"name": "a"}, {"name": "a"}],
              "paths": {}
            }
        """
        // The second of the two a tags, at index 1, is the only finding.
        assertEquals(listOf("#/tags/1"), findings("no-duplicated-tag-names", json))
    }
}
