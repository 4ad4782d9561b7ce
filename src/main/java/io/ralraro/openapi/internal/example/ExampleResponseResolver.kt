/*
 * Produces the response for a request that targets an existing resource instance. It first works
 * out the resource identifier from the request, borrowing the create operation's identifier
 * expression when the operation's own expression cannot be resolved. Without an identifier, the
 * request is handed to the stateful-create responder. With one, it looks up the resource store
 * under the feature path and resource name. A stored entry that passes ExampleMatcher's path-value
 * check is answered by the update handler; otherwise the create responder is used.
 */
package io.ralraro.openapi.internal.example

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.openapi.internal.stateful.CrudOperation
import io.ralraro.openapi.internal.stateful.ExpressionResolution
import io.ralraro.openapi.internal.stateful.LinkExpression
import io.ralraro.openapi.internal.stateful.ResolvedResourceOperation
import io.ralraro.openapi.internal.stateful.ResourceStore
import io.ralraro.openapi.internal.stateful.ResourceStoreKey
import io.ralraro.openapi.internal.stateful.StoredResource
import io.ralraro.stub.ResponseDetails

internal class ExampleResponseResolver(
    private val mockResolver: ResourceStore,
    private val fallbackResponder: StatefulCreateResponder,
    private val stubResponder: StatefulUpdater,
    private val exampleMatcher: ExampleMatcher
) {

    fun resolve(
        feature: Feature,
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
        operations: List<ResolvedResourceOperation>,
        response: HttpResponse,
        details: ResponseDetails,
        statefulConfig: ResponseDetails?,
        responseFor: (String) -> HttpResponse
    ): HttpResponse {
        val resourceName = operation.resourceName
        // If several operations are marked CREATE, only the first in list order supplies the
        // fallback.
        val createOperation = operations.firstOrNull {
            it.properties.action == CrudOperation.CREATE
        }
        // An expression equal to `LinkExpression.None` counts as absent, so no fallback is
        // attempted with it.
        val createFallbackIdentifier = createOperation?.identifierExpression
            ?.takeUnless { it == LinkExpression.None }
        // An identifier that cannot be resolved falls back to the create operation's identifier expression
        val resolvedOperation = if (
            operation.resolveIdentifier(request, scenario, response) is ExpressionResolution.Unresolved &&
            createFallbackIdentifier != null
        ) {
            // The copy is passed on to everything that follows, including the store match and both
            // responders, so they all work with the borrowed identifier expression.
            operation.copy(identifierExpression = createFallbackIdentifier)
        } else {
            operation
        }
        // Resolves again on the chosen operation. When no fallback was applied this repeats the
        // evaluation done in the condition above.
        val resolution = resolvedOperation.resolveIdentifier(request, scenario, response)

        if (resolution !is ExpressionResolution.Resolved) {
            // An identifier that cannot be resolved, even after the fallback, skips the store
            // lookup entirely.
            return fallbackResponder.applyStatefulCreate(
                feature,
                request,
                scenario,
                resolvedOperation,
                response,
                details,
                statefulConfig
            )
        }

        // `matches` is given candidate entries one at a time. `onMatch` produces the update
        // response, and `onElse` reuses the same create path as an unresolved identifier.
        return mockResolver.existsOrNot(
            key = ResourceStoreKey(feature.path, resourceName),
            id = resolution.value,
            matcher = { candidate -> matchesCandidate(request, scenario, resolvedOperation, operations, candidate) },
            onExists = { buildStubResponse(feature, request, scenario, resolvedOperation, operations, details, responseFor, response) },
            onMissing = { buildFallbackResponse(feature, request, scenario, resolvedOperation, response, details, statefulConfig) }
        )
    }

    private fun matchesCandidate(
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
        operations: List<ResolvedResourceOperation>,
        stored: StoredResource
    ): Boolean = exampleMatcher.matchesExampleRequest(stored, request, scenario, operation, operations)

    private fun buildStubResponse(
        feature: Feature,
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
        operations: List<ResolvedResourceOperation>,
        details: ResponseDetails,
        responseFor: (String) -> HttpResponse,
        response: HttpResponse
    ): HttpResponse = stubResponder.handleUpdate(
        feature = feature,
        request = request,
        scenario = scenario,
        operation = operation,
        operations = operations,
        responseProvider = { response },
        details = details,
        onNotFound = responseFor
    )

    private fun buildFallbackResponse(
        feature: Feature,
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
        response: HttpResponse,
        details: ResponseDetails,
        statefulConfig: ResponseDetails?
    ): HttpResponse = fallbackResponder.applyStatefulCreate(
        feature = feature,
        request = request,
        scenario = scenario,
        operation = operation,
        response = response,
        responseDetails = details,
        fallbackDetails = statefulConfig
    )

}
