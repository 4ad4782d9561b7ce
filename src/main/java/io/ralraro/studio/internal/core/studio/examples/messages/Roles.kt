/*
 * The parts of an AsyncAPI example reconciliation: the document being edited (Context), the role a
 * message plays in an exchange, where its example is written (inline in the spec or in an external
 * file), and the node that already supplies a role's part (Contributor).
 */
package io.ralraro.studio.internal.core.studio.examples.messages

import io.ralraro.studio.internal.core.studio.document.edit.Document
import io.ralraro.studio.internal.core.studio.document.edit.NodeLocation

internal data class Context(val document: Document)

internal enum class Role { REQUEST, REPLY }

internal enum class Surface { INLINE, EXTERNAL }

internal data class Contributor(val node: NodeLocation)
