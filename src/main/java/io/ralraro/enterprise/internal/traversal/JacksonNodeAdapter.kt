/*
 * Implements JsonAdapter over Jackson's JsonNode, so generic code such as TreeWalker can read and
 * build Jackson trees. Reading maps node types onto NodeKind and exposes object fields and array
 * items as sequences. Building uses the shared JsonNodeFactory to create text, object and array
 * nodes. The fromText, fromProperties and fromElements overrides only delegate to the public
 * toTextNode, toObjectNode and toArrayNode builders.
 */
package io.ralraro.enterprise.internal.traversal

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.enterprise.internal.json.JsonLikeElement
import io.ralraro.enterprise.internal.json.JsonAdapter
import io.ralraro.enterprise.internal.json.NodeKind
import io.ralraro.enterprise.internal.json.JsonLikeProperty

class JacksonNodeAdapter(): JsonAdapter<JsonNode> {
    /**
     * Null is checked first. Other node types, such as binary or missing nodes, fall through to
     * UNKNOWN.
     */
    override fun kindOf(node: JsonNode): NodeKind = when {
        node.isNull -> NodeKind.NULL
        node.isArray -> NodeKind.ARRAY
        node.isObject -> NodeKind.OBJECT
        node.isTextual -> NodeKind.STRING
        node.isNumber -> NodeKind.NUMBER
        node.isBoolean -> NodeKind.BOOLEAN
        else -> NodeKind.UNKNOWN
    }

    /**
     * Jackson's textValue returns null for non-text nodes, so numbers and booleans are never
     * turned into strings here.
     */
    override fun stringValue(node: JsonNode): String? = node.textValue()

    override fun properties(node: JsonNode): Sequence<JsonLikeProperty<JsonNode>> {
        // A non-object gives an empty sequence instead of failing, so callers may pass any node.
        if (!node.isObject) return emptySequence()

        return node.properties().asSequence().map(::toEntry)
    }

    override fun elements(node: JsonNode): Sequence<JsonLikeElement<JsonNode>> {
        if (!node.isArray) return emptySequence()

        // mapIndexed numbers the items from 0 in array order, and these numbers become the pointer
        // indexes in TreeWalker.
        return node.elements().asSequence().mapIndexed(::toIndexed)
    }

    fun toTextNode(text: String): JsonNode {
        val node = JsonNodeFactory.instance.textNode(text)
        return node
    }

    fun toObjectNode(properties: List<JsonLikeProperty<JsonNode>>): JsonNode {
        val node = JsonNodeFactory.instance.objectNode()

        properties.forEach {
            // A later property with the same name replaces an earlier one, so [a=1, a=2] gives
            // {"a":2}.
            node.set<ObjectNode>(it.key, it.value)
        }

        return node
    }

    fun toArrayNode(elements: List<JsonNode>): JsonNode {
        val node = JsonNodeFactory.instance.arrayNode()

        elements.forEach {
            // Elements are appended in list order, so the index of each element is its position in
            // the list.
            node.add(it)
        }

        return node
    }

    override fun fromText(text: String): JsonNode =
        toTextNode(text)

    override fun fromProperties(properties: List<JsonLikeProperty<JsonNode>>): JsonNode =
        toObjectNode(properties)

    override fun fromElements(elements: List<JsonNode>): JsonNode =
        toArrayNode(elements)

    private fun toEntry(entry: Map.Entry<String, JsonNode>): JsonLikeProperty<JsonNode> {
        return JsonLikeProperty(
            key = entry.key,
            value = entry.value
        )
    }

    private fun toIndexed(index: Int, node: JsonNode): JsonLikeElement<JsonNode> {
        return JsonLikeElement(
            index = index,
            value = node
        )
    }
}
