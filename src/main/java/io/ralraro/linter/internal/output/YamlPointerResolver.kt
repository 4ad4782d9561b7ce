/*
 * Turns JSON pointers into line and column in YAML or JSON text. The index maps every pointer in
 * the text to where its node starts, a mapping entry at its key; a pointer to a node that is not
 * there resolves to its nearest ancestor that is. Unreadable text or files resolve to nothing.
 */
package io.ralraro.linter.internal.output

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

object YamlPointerResolver {
    fun buildPointerIndex(content: String): Map<String, SourcePointer> {
        val root = runCatching {
            Yaml(LoaderOptions().apply { codePointLimit = Int.MAX_VALUE }).compose(StringReader(content))
        }.getOrNull() ?: return emptyMap()
        val index = linkedMapOf<String, SourcePointer>()
        fun visit(node: Node, pointer: String, at: Node) {
            index[pointer] = SourcePointer(at.startMark.line + 1, at.startMark.column + 1)
            when (node) {
                is MappingNode -> node.value.forEach { tuple ->
                    val key = (tuple.keyNode as? ScalarNode)?.value ?: return@forEach
                    visit(tuple.valueNode, "$pointer/${key.replace("~", "~0").replace("/", "~1")}", tuple.keyNode)
                }
                is SequenceNode -> node.value.forEachIndexed { i, item -> visit(item, "$pointer/$i", item) }
                else -> Unit
            }
        }
        visit(root, "#", root)
        return index
    }

    fun lookupPointerIndex(index: Map<String, SourcePointer>, pointer: String?): SourcePointer? {
        var current = pointer ?: "#"
        while (true) {
            index[current]?.let { return it }
            if (!current.contains('/')) return null
            current = current.substringBeforeLast('/')
        }
    }

    fun resolveFromText(content: String, pointer: String?): SourcePointer? =
        lookupPointerIndex(buildPointerIndex(content), pointer)

    fun resolveFromFile(path: String, pointer: String?): SourcePointer? =
        runCatching { Files.readString(Path.of(path)) }.getOrNull()?.let { resolveFromText(it, pointer) }
}
