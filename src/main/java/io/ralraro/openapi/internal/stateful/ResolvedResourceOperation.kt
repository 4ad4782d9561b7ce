/*
 * Pairs an operation's identity and properties with optional expressions that locate the resource
 * identifier and the idempotency key in an exchange. Both resolvers pass the expression to
 * ExpressionResolver along with the request, an optional response and the scenario. A missing
 * expression is turned into Unresolved with a reason. Only identifier resolution logs a warning
 * when unresolved, naming the operation and identifierConfigLocation so the config entry to change
 * can be found.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger

data class ResolvedResourceOperation(
    val resourceName: String,
    val identity: OperationIdentity,
    val properties: ResourceOperationProperties,
    val identifierExpression: LinkExpression?,
    val idempotencyKeyExpression: LinkExpression?,
    val identifierConfigLocation: String,
    val responseIdentifierFieldName: String? = null,
    val responseIdentifierFieldIsAmbiguous: Boolean = false,
    val scopePathParameters: List<String> = emptyList(),
    val errorMessagePointer: List<String>? = null,
) {
    fun resolveIdentifier(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse? = null,
    ): ExpressionResolution {
        val resolution = identifierExpression
            ?.let { ExpressionResolver.resolve(it, request, response, scenario) }
            ?: ExpressionResolution.Unresolved("no identifier expression is configured")

        // An unresolved identifier, whether from a missing expression or a failed resolution, is
        // logged but still returned to the caller unchanged.
        if (resolution is ExpressionResolution.Unresolved) {
            logger.log(
                "WARNING: Stateful mock will return a generated response without changing state for operation " +
                        "'${identity.operationId}' (${identity.method} ${identity.path}): ${resolution.reason}. " +
                        "Config: $identifierConfigLocation."
            )
        }

        return resolution
    }

    fun resolveIdempotencyKey(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse? = null,
    ): ExpressionResolution {
        // Unlike resolveIdentifier, nothing is logged here; a missing expression silently yields
        // Unresolved.
        return idempotencyKeyExpression
            ?.let { ExpressionResolver.resolve(it, request, response, scenario) }
            ?: ExpressionResolution.Unresolved("no idempotency-key expression is configured")
    }
}
