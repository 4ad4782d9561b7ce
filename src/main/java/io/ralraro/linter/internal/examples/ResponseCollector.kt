/*
 * Collects from a document's parsed model the responses of every operation (a response given by
 * $ref is taken from the components) and the component schemas with their nested property and
 * item schemas, each at its pointer in the document as written (#/definitions for OpenAPI 2.0).
 */
package io.ralraro.linter.internal.examples

import io.ralraro.linter.internal.core.LintDocument
import io.ralraro.linter.internal.entry.OperationEntry
import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.linter.internal.version.OpenApiVersion
import io.swagger.v3.oas.models.media.Schema

internal object ResponseCollector {
    fun collect(document: LintDocument): List<ResponseEntry> {
        val openApi = document.spec.openApi
        val base = SourceLocation(document.spec.source)
        val container = if (document.spec.version == OpenApiVersion.OAS2) base.child("responses") else base.child("components").child("responses")
        return openApi.paths.orEmpty().flatMap { (path, item) ->
            item.readOperationsMap().flatMap { (method, operation) ->
                val location = base.child("paths").child(path).child(method.name.lowercase())
                val entry = OperationEntry(path, method, operation, location)
                operation.responses.orEmpty().mapNotNull { (code, response) ->
                    val name = response.`$ref`?.substringAfterLast('/')
                    val target = name?.let { openApi.components?.responses?.get(it) }
                    val at = if (target != null) container.child(name) else location.child("responses").child(code)
                    ResponseEntry(entry, code, target ?: response, at)
                }
            }
        }
    }

    fun collectSchemas(document: LintDocument): List<LocatedSchema> {
        val base = SourceLocation(document.spec.source)
        val container = if (document.spec.version == OpenApiVersion.OAS2) base.child("definitions") else base.child("components").child("schemas")
        val found = mutableListOf<LocatedSchema>()
        fun visit(schema: Schema<*>, location: SourceLocation, depth: Int) {
            // OpenAPI 3.1 lists types; a single one (besides "null") is also given as the schema's type.
            if (schema.type == null) schema.types?.filter { it != "null" }?.singleOrNull()?.let { schema.type = it }
            found += LocatedSchema(schema, location)
            if (depth > 32) return
            schema.properties.orEmpty().forEach { (name, property) -> visit(property, location.child("properties").child(name), depth + 1) }
            schema.items?.let { visit(it, location.child("items"), depth + 1) }
        }
        document.spec.openApi.components?.schemas.orEmpty().forEach { (name, schema) -> visit(schema, container.child(name), 0) }
        return found
    }
}
