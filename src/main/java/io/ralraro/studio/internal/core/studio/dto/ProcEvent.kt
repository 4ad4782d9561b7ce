/*
 * A process of the studio session started (address and target) or stopped.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.process.ProcessKind

data class ProcEvent(
    val kind: ProcessKind,
    val host: String? = null,
    val port: String? = null,
    val baseUrl: String? = null,
    val stopped: Boolean = false
)
