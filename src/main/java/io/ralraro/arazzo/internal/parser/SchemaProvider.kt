/*
 * Selects the JSON Schema used to validate an Arazzo document. All three schema resources are read
 * from the classpath and compiled with a Draft 2020-12 registry the first time schemaFor is
 * called. After that they are reused from the cached map. schemaFor reads the document's top-level
 * "arazzo" text and maps it to one of those resource paths.
 */
package io.ralraro.arazzo.internal.parser

import com.fasterxml.jackson.databind.JsonNode
import com.networknt.schema.Schema
import com.networknt.schema.SchemaRegistry
import com.networknt.schema.SpecificationVersion

internal object SchemaProvider {
    private const val GENERIC_SCHEMA_PATH = "/schemas/arazzo-specification-schema.json"
    private const val SCHEMA_1_1_PATH = "/schemas/arazzo-specification-1_1_x-schema.json"
    private const val SCHEMA_1_2_PATH = "/schemas/arazzo-specification-1_2_x-schema.json"

    private val schemaRegistry = SchemaRegistry.withDefaultDialect(SpecificationVersion.DRAFT_2020_12)
    /**
     * Loading is deferred to first use, so a missing resource surfaces as an
     * IllegalArgumentException from schemaFor rather than when the object is initialised.
     */
    private val schemas: Map<String, Schema> by lazy(::loadSchemas)

    private fun loadSchemas(): Map<String, Schema> =
        listOf(GENERIC_SCHEMA_PATH, SCHEMA_1_1_PATH, SCHEMA_1_2_PATH).associateWith { schemaRegistry.getSchema(readResource(it)) }

    // Picks the schema matching the document's "arazzo" version; anything not 1.0 or 1.2 uses the 1.1 schema
    fun schemaFor(node: JsonNode): Schema {
        val arazzo = node.path("arazzo").asText()
        val path = when {
            // "1.0" and "1.0.3" both take the generic schema; an absent "arazzo" field yields
            // empty text and falls through to the 1.1 schema.
            isVersion1_0(arazzo) -> GENERIC_SCHEMA_PATH
            isVersion1_2(arazzo) -> SCHEMA_1_2_PATH
            else -> SCHEMA_1_1_PATH
        }
        // getValue cannot miss here, because every path the when can produce is one of the three
        // keys loaded.
        return schemas.getValue(path)
    }

    private fun isVersion1_0(version: String): Boolean = version == "1.0" || version.startsWith("1.0.")
    /**
     * Only a "1.2." prefix matches, so a bare "1.2" is routed to the 1.1 schema.
     */
    private fun isVersion1_2(version: String): Boolean = version.startsWith("1.2.")

    private fun readResource(path: String): String {
        return SchemaProvider::class.java.getResourceAsStream(path)
            ?.bufferedReader()?.use { it.readText() }
            ?: throw IllegalArgumentException("Resource not found: $path")
    }
}
