/*
 * Serves DELETE requests against the stateful mock's resource store, either removing one resource
 * by its resolved identifier or removing a filtered set from a collection. handleDelete resolves
 * the identifier first; when there is none, collectQueryFilters builds filters from path values
 * and declared query parameters. Problems are recorded as runtime diagnostics through the shared
 * collector. The caller's default response is returned except when a single resource is not found.
 */
package io.ralraro.openapi.internal.example

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.Value
import io.ralraro.openapi.internal.stateful.DiagnosticCategory
import io.ralraro.openapi.internal.stateful.DiagnosticCollector
import io.ralraro.openapi.internal.stateful.DiagnosticPhase
import io.ralraro.openapi.internal.stateful.ExpressionResolution
import io.ralraro.openapi.internal.stateful.LinkExpression
import io.ralraro.openapi.internal.stateful.ResolvedResourceOperation
import io.ralraro.openapi.internal.stateful.ResourceStore
import io.ralraro.openapi.internal.stateful.ResourceStoreKey
import io.ralraro.openapi.internal.stateful.StatefulMockDiagnostic

/**
 * Holds no state of its own; every removal goes through the shared store and every problem through
 * reporter.
 */
internal class DeleteHandler(
    private val store: ResourceStore,
    private val reporter: DiagnosticCollector,
    private val fieldResolver: ResourceMapper,
    private val filterResolver: ExampleMatcher,
) {
    /**
     * Returns defaultResponse or the fallback result; fallback is called only when a resolved
     * identifier removes nothing.
     */
    fun handleDelete(feature: Feature, request: HttpRequest, scenario: Scenario, operation: ResolvedResourceOperation, operations: List<ResolvedResourceOperation>, defaultResponse: HttpResponse, fallback: (String) -> HttpResponse): HttpResponse {
        // The when below treats Resolved, Unresolved and None as the possible outcomes; None leads
        // to the collection-filter path.
        val identifierValue = operation.resolveIdentifier(request, scenario, defaultResponse)

        // An unresolvable identifier is reported with its expression as the message and leaves the
        // store untouched.
        if (identifierValue is ExpressionResolution.Unresolved) {
            report("delete.identifier.unresolved", identifierValue.reason, operation, DiagnosticCategory.IDENTIFIER, feature.path)
            return defaultResponse
        }

        val key = ResourceStoreKey(feature.path, operation.resourceName)

        return when (identifierValue) {
            is ExpressionResolution.Resolved -> if (store.deleteFirstById(key, identifierValue.value) { resource -> filterResolver.matchesExampleRequest(resource, request, scenario, operation, operations) } != null) {
                defaultResponse
            } else {
                fallback("Resource '${identifierValue.value.toStringLiteral()}' was not found")
            }
            is ExpressionResolution.Unresolved -> defaultResponse
            ExpressionResolution.None -> {
                // A null result means filters could not be built; nothing is removed and the
                // default response is returned.
                val queryFilters = collectQueryFilters(request, scenario, operation) ?: return defaultResponse
                // With no path or query filters, removal runs with an empty filter map before the
                // identity-field check, so that check never blocks a bare collection delete.
                if (queryFilters.isEmpty()) {
                    store.deleteByBody(key, emptyMap()) { null }
                    return defaultResponse
                }

                val collectionIdentityFieldName = fieldResolver.findResourceIdentity(operations, operation)
                // Filtered removal needs a resource identity field; without one the delete is
                // reported and skipped.
                if (collectionIdentityFieldName == null) {
                    report("delete.identifier.field.unresolved", "The configured identifier source does not provide a resource field name for filtering", operation, DiagnosticCategory.IDENTIFIER, feature.path)
                    return defaultResponse
                }

                // Each stored resource is passed through extractResourceObject before the store
                // compares it with the filters.
                store.deleteByBody(key, queryFilters) { resource ->
                    fieldResolver.extractResourceObject(resource, operations, operation)
                }
                defaultResponse
            }
        }
    }

    /**
     * Returns null after any failure, reporting every failure except a failed path-value
     * extraction.
     */
    private fun collectQueryFilters(request: HttpRequest, scenario: Scenario, operation: ResolvedResourceOperation): Map<String, Value>? {
        val queryPatterns = scenario.httpRequestPattern.httpQueryParamPattern.queryPatterns
        // Names are stored after withoutOptionality so they compare directly with the names sent
        // in the request.
        val declaredQueryNames = queryPatterns.keys.mapTo(linkedSetOf(), ::withoutOptionality)
        // Attribute selection and identifier parameters are never treated as filters
        val reservedQueryNames = setOf(
            scenario.attributeSelectionPattern.queryParamKey,
            (operation.identifierExpression as? LinkExpression.RequestQuery)?.name,
        )

        // Path values seed the map, so a query parameter of the same name later overwrites its
        // path value.
        val queryFilters = filterResolver.extractPathValues(request, scenario, operation)?.toMutableMap() ?: return null
        val queryEntries = request.queryParams.paramPairs
        // One undeclared name, even a reserved one, rejects the whole request before any parsing.
        val undeclaredName = queryEntries.firstOrNull { (name, _) -> name !in declaredQueryNames }?.first
        if (undeclaredName != null) {
            report("delete.filter.unrecognized", "Collection delete query parameter '$undeclaredName' is not declared by the operation", operation)
            return null
        }
        // Repeated parameters are grouped, so ?tag=a&tag=b is parsed once with the list [a, b].
        queryEntries.groupBy({ (name, _) -> name }, { (_, value) -> value }).forEach { (name, values) ->
            if (name !in declaredQueryNames || name in reservedQueryNames) return@forEach

            val queryPattern = queryPatterns.entries.firstOrNull { (pattern, _) -> withoutOptionality(pattern) == name }?.value
            // A parse failure for any single filter abandons the whole delete.
            val parsedValue = values.runCatching {
                filterResolver.parseQueryValues(this, queryPattern, scenario.resolver)
            }.getOrElse {
                report("delete.filter.invalid", "Query filter '$name' could not be parsed according to its specification", operation)
                return null
            }
            queryFilters[name] = parsedValue
        }
        // For example, a request carrying only the attribute-selection parameter and no path
        // values leaves the map empty and is rejected.
        if (queryEntries.isNotEmpty() && queryFilters.isEmpty()) {
            report("delete.filter.unrecognized", "Collection delete query parameters did not contain a recognized filter", operation)
            return null
        }
        return queryFilters
    }

    /**
     * The location argument becomes specificationIdentity, while the diagnostic's location is
     * always the operation's identifierConfigLocation and its phase always RUNTIME.
     */
    private fun report(code: String, message: String, operation: ResolvedResourceOperation, category: DiagnosticCategory = DiagnosticCategory.MAPPING, location: String? = null) {
        reporter.record(StatefulMockDiagnostic(phase = DiagnosticPhase.RUNTIME, category = category, diagnosticCode = code, message = message, location = operation.identifierConfigLocation, specificationIdentity = location, resourceName = operation.resourceName, operationId = operation.identity.operationId))
    }
}
