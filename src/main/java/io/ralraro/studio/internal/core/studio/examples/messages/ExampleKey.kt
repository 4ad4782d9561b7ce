/*
 * Identifies an example by the source path of a node's document and that node's pointer, with an
 * optional suffix to tell apart several keys built from the same node.
 */
package io.ralraro.studio.internal.core.studio.examples.messages

import io.ralraro.studio.internal.core.studio.document.edit.NodeLocation

data class ExampleKey(val prefix: String, val name: String, val suffix: String? = null) {
    companion object Factory {
        /**
         * Both factories take prefix and name the same way, so keys from one node differ only in
         * suffix.
         */
        fun create(node: NodeLocation): ExampleKey = ExampleKey(node.document.source().path().toString(), node.pointer.toString())

        fun create(node: NodeLocation, suffix: String): ExampleKey = ExampleKey(node.document.source().path().toString(), node.pointer.toString(), suffix)
    }

    // Prefix and name joined directly, followed by the suffix in brackets when present.
    override fun toString(): String {
        return buildString {
            append(prefix)
            append(name)
            suffix?.let { append("[$it]") }
        }
    }
}
