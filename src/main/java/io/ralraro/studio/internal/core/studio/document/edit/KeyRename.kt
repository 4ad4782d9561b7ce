/*
 * Holds a key with source and target locations; its document is always the source location's.
 */
package io.ralraro.studio.internal.core.studio.document.edit

class KeyRename(
    val key: String,
    val from: NodeLocation,
    val to: NodeLocation
) {
    val document: Document
        get() = from.document
}
