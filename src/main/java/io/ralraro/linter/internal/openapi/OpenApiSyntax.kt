/*
 * The document as written, read from its raw node tree: paths, the parameters of each path (its
 * own and its operations', local $refs followed) and the top-level tags, each with its location.
 * It serves OpenAPI 2.0 and 3.x alike, since these parts share their shape.
 */
package io.ralraro.linter.internal.openapi

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.entry.OpenApiDocument
import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.linter.internal.syntax.entry.SyntaxParameterEntry
import io.ralraro.linter.internal.syntax.entry.SyntaxPathEntry
import io.ralraro.linter.internal.syntax.entry.SyntaxTagEntry

internal class OpenApiSyntax(private val document: OpenApiDocument) {
    val root: JsonNode? get() = document.rawNode
    private val base = SourceLocation(document.source)
    /**
     * A missing "paths" key gives a missing node, not null; it has no field names and its get
     * returns null, so the lookups below find nothing. This value is null only when the raw tree
     * itself is null.
     */
    private val paths = root?.path("paths")

    /**
     * Keys starting with "x-" are extensions, not paths, so they are left out. Each location
     * escapes the key as a pointer segment, so "/pets" sits at #/paths/~1pets.
     */
    val pathItems: List<SyntaxPathEntry> =
        paths?.fieldNames()?.asSequence().orEmpty().filterNot { it.startsWith("x-") }
            .map { SyntaxPathEntry(it, base.child("paths").child(it)) }.toList()

    /**
     * A tag without a textual name or description gets null there. A non-array "tags" value has no
     * elements and yields no entries.
     */
    val tags: List<SyntaxTagEntry> =
        root?.path("tags")?.mapIndexed { index, tag ->
            SyntaxTagEntry(tag.text("name"), tag.text("description"), base.child("tags").child(index.toString()))
        }.orEmpty()

    fun parameters(path: String): List<SyntaxParameterEntry> {
        val item = paths?.get(path) ?: return emptyList()
        // The path item may itself be a local $ref. Resolving it first makes operation and
        // parameter locations point where they are actually written.
        val (pathItem, itemLocation) = document.navigator.resolve(item, base.child("paths").child(path))
        // Path-level parameters come first, then each operation's parameters in METHODS order.
        val owners = listOf(pathItem to itemLocation) +
            METHODS.mapNotNull { method -> pathItem.get(method)?.let { it to itemLocation.child(method) } }
        return owners.flatMap { (owner, ownerLocation) ->
            owner.path("parameters").mapIndexed { index, raw ->
                val (parameter, location) = document.navigator.resolve(raw, ownerLocation.child("parameters").child(index.toString()))
                // The type is read from "schema" when present, else from the parameter itself.
                val type = (parameter.get("schema") ?: parameter).text("type")
                // explode stays null unless it is written as a boolean literal.
                SyntaxParameterEntry(
                    parameter.text("name"), parameter.text("in"), parameter.text("style"),
                    parameter.get("explode")?.takeIf { it.isBoolean }?.booleanValue(),
                    type == "boolean", type == "array", location,
                )
            }
        }
    }

    private fun JsonNode.text(field: String): String? = get(field)?.takeIf { it.isTextual }?.asText()

    private companion object {
        val METHODS = listOf("get", "put", "post", "delete", "options", "head", "patch", "trace", "query")
    }
}
