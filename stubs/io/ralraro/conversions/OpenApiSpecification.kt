/* Stand-in for the outside library io.ralraro.conversions (OpenAPI overlays): written from this project's callers,
 * called members only. A specification's implicit overlay is the file named by RALRARO_OVERLAY_FILE, else
 * "<spec name>_overlay.yaml" (or .yml) beside it. Applying an overlay (OpenAPI Overlay 1.0) runs its actions in order:
 * each target, a JSONPath of $, .name, ['name'], [n] and [*] steps, is merged with `update` or removed with `remove`. */
package io.ralraro.conversions

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.yamlMapper
import java.io.File

class OpenApiSpecification {
    companion object {
        fun getImplicitOverlayContent(specPath: String): String {
            val spec = File(specPath)
            val file = Flags.getStringValue("RALRARO_OVERLAY_FILE")?.takeIf { it.isNotBlank() }?.let(::File)
                ?: listOf("yaml", "yml").map { spec.resolveSibling("${spec.nameWithoutExtension}_overlay.$it") }.firstOrNull { it.isFile }
            return file?.takeIf { it.isFile }?.readText().orEmpty()
        }

        fun applyOverlay(spec: String, overlay: String): String {
            if (overlay.isBlank()) return spec
            val root = yamlMapper.readTree(spec)
            yamlMapper.readTree(overlay).path("actions").forEach { action ->
                val matches = parse(action.path("target").asText()).fold(listOf(Slot(null, "", root))) { slots, step -> slots.flatMap { it.children(step) } }
                if (action.path("remove").asBoolean(false)) matches.forEach { it.remove() }
                else action.get("update")?.let { update -> matches.forEach { merge(it.node, update) } }
            }
            return yamlMapper.writeValueAsString(root)
        }

        private fun parse(target: String): List<String> =
            Regex("""\.([^.\[]+)|\['([^']*)']|\[(\*|\d+)]""").findAll(target.removePrefix("$")).map { match ->
                match.groupValues.drop(1).first { it.isNotEmpty() }
            }.toList()

        /** A selected node, with the container and key it sits under (none for the root). */
        private class Slot(val parent: JsonNode?, val key: String, val node: JsonNode) {
            fun children(step: String): List<Slot> = when {
                step == "*" && node.isObject -> node.fieldNames().asSequence().map { Slot(node, it, node.get(it)) }.toList()
                step == "*" && node.isArray -> node.mapIndexed { index, child -> Slot(node, index.toString(), child) }
                node.isObject -> listOfNotNull(node.get(step)?.let { Slot(node, step, it) })
                node.isArray -> listOfNotNull(step.toIntOrNull()?.let { node.get(it) }?.let { Slot(node, step, it) })
                else -> emptyList()
            }

            fun remove() {
                when (parent) {
                    is ObjectNode -> parent.remove(key)
                    is ArrayNode -> parent.remove(key.toInt())
                }
            }
        }

        private fun merge(target: JsonNode, update: JsonNode) {
            when {
                target is ObjectNode && update.isObject -> update.fields().forEach { (name, value) ->
                    val existing = target.get(name)
                    if (existing != null && (existing.isObject || existing.isArray)) merge(existing, value) else target.set<JsonNode>(name, value.deepCopy())
                }
                target is ArrayNode && update.isArray -> update.forEach { target.add(it.deepCopy()) }
                target is ArrayNode -> target.add(update.deepCopy())
            }
        }
    }
}
