/*
 * Locates one node by Document and JsonPointer; as a plain class, equality is by reference.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import com.fasterxml.jackson.core.JsonPointer

class NodeLocation(
    val document: Document,
    val pointer: JsonPointer
)
