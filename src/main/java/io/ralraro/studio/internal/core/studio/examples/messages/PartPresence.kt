/*
 * A message part is ignored, absent, or present with payload and headers as JSON trees.
 */
package io.ralraro.studio.internal.core.studio.examples.messages

import com.fasterxml.jackson.databind.JsonNode

internal sealed interface PartPresence {
    data object Ignore : PartPresence
    data object Absent : PartPresence
    data class Present(val payload: JsonNode, val headers: JsonNode) : PartPresence
}
