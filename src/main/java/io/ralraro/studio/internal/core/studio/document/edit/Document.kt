/*
 * A document open for editing: its identity (path and fingerprint), its presentation (YAML or
 * JSON) and its parsed tree; source() tells where it was read from. Sequence items are named by
 * position, and ItemIdentity says how an appended item is told apart from those already there.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.Path

data class Document(val identity: DocumentIdentity, val presentation: DocumentPresentation, val root: JsonNode) {
    fun source(): DocumentSource = DocumentSource(identity.path)
}

data class DocumentSource(private val path: Path) {
    fun path(): Path = path
}

class SequenceItem(val sequence: NodeLocation, val index: Int) {
    val document: Document
        get() = sequence.document
}

sealed interface ItemIdentity {
    /** Items are told apart by position only. */
    data object Default : ItemIdentity
}
