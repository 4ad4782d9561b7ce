/*
 * Models edits to a Jackson JsonNode tree as a closed set of immutable values, each naming its
 * target by location and carrying any new value. Every variant exposes the Document it touches,
 * taken from its target, so callers can group or check mutations per document without matching on
 * the variant.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import com.fasterxml.jackson.databind.JsonNode

sealed interface JsonMutation {
    val document: Document

    data class ReplaceNode(val node: NodeLocation, val value: JsonNode) : JsonMutation {
        override val document: Document
            get() = node.document
    }

    data class InsertMappingEntry(
        val mapping: NodeLocation,
        val key: String,
        val value: JsonNode
    ) : JsonMutation {
        override val document: Document
            get() = mapping.document
    }

    data class AppendSequenceItem(
        val sequence: NodeLocation,
        val value: JsonNode,
        val identity: ItemIdentity = ItemIdentity.Default
    ) : JsonMutation {
        override val document: Document
            get() = sequence.document
    }

    data class RenameMappingKey(val entry: KeyRename, val newKey: String) : JsonMutation {
        override val document: Document
            get() = entry.document
    }

    /**
     * Both removal flags default to false, so only the named entry or item goes unless the caller
     * asks to also drop a parent left empty.
     */
    data class RemoveMappingEntry(val entry: KeyRename, val removeParentIfEmpty: Boolean = false) : JsonMutation {
        override val document: Document
            get() = entry.document
    }

    data class RemoveSequenceItem(val item: SequenceItem, val removeParentIfEmpty: Boolean = false) : JsonMutation {
        override val document: Document
            get() = item.document
    }
}
