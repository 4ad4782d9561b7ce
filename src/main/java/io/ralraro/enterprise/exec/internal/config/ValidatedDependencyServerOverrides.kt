/*
 * Holds dependency server overrides after validation, in one of two shapes: an OpenAPI mock type,
 * or an AsyncAPI server, protocol and broker type.
 */
package io.ralraro.enterprise.exec.internal.config

import io.ralraro.async.internal.client.config.BrokerType
import io.ralraro.openapi.internal.application.ServerType

internal sealed interface ValidatedDependencyServerOverrides {
    data class OpenApi(
        val mockType: ServerType,
    ) : ValidatedDependencyServerOverrides

    data class AsyncApi(
        val server: String?,
        val protocol: String?,
        val brokerType: BrokerType,
        val brokerTypeProvided: Boolean,
    ) : ValidatedDependencyServerOverrides
}
