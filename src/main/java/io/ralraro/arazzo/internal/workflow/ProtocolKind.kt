/*
 * Maps each protocol kind to a RalraroProtocol. HTTP and HTTPS both map to the same HTTP value.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.license.core.RalraroProtocol

internal enum class ProtocolKind(val protocol: RalraroProtocol) {
    HTTP(RalraroProtocol.HTTP),
    HTTPS(RalraroProtocol.HTTP),
    GRPC(RalraroProtocol.GRPC),
    KAFKA(RalraroProtocol.KAFKA),
    GOOGLE_PUB_SUB(RalraroProtocol.PUBSUB)
}
