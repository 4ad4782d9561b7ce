/*
 * Infers implicit CRUD resource operations from OpenAPI scenarios that no explicit operation
 * covers. inferRoutes keeps one successful scenario per operation, turns each into an
 * OperationRoute and groups the routes by resource path. For each group it settles on a single
 * identifier field from the response schemas and maps the path to a configured resource name or a
 * synthetic implicit one. It then converts each uncovered route into a ResolvedResourceOperation,
 * reporting conflicts to the DiagnosticCollector and skipping that resource. The recursive schema
 * walkers share a depth cap of 32 and the resolver's cycle prevention.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.Feature
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer
import io.ralraro.core.pattern.resolvedHop

/**
 * Holds no state, so every call works only from its arguments.
 */
internal object IdentifierInference {
    private const val DEFAULT_ID_FIELD = "id"
    /**
     * Schema extension key whose string value names the identifier field of an object, whether it
     * sits on the container or on its object pattern.
     */
    private const val ID_FIELD_EXTENSION = "x-id-field"

    /**
     * Derives the synthetic resource name associated with an implicitly declared
     * operation path.
     */
    fun toImplicitName(path: String): String {
        val normalizedPath = normalizePath(path)
        // Takes the last segment of the normalized path, so "/shops/{id}/items" gives
        // "implicit:items". When the normalized path ends in '/', the last segment is blank and
        // the whole normalized path is used instead.
        return "implicit:${normalizedPath.substringAfterLast('/').ifBlank { normalizedPath }}"
    }
    /**
     * Only x-id-field declarations count here, with no path-hint or "id" fallback, so the result
     * is empty when the response schema declares none.
     */
    fun identifiersFromResponse(scenario: Scenario): List<String> =
        collectExtensionIdFields(scenario.httpResponsePattern.body, scenario.resolver, emptyList()).map { it.name }.distinct()

    /**
     * Infers implicit CRUD operations for scenarios that are not already covered by the explicit operations
     */
    fun inferRoutes(
        features: List<Feature>,
        explicitOperations: Map<OperationIdentity, ResolvedResourceOperation>,
        resources: List<ResourceDetails>,
        diagnostics: DiagnosticCollector
    ): Map<OperationIdentity, ResolvedResourceOperation> {
        // Collect all the successful scenarios, if multiple scenarios have the same operation id, pick the one with the preferred status code (priority: 200/201, then other 2xx, then 202)
        val scenariosByOperation = features
            .flatMap(Feature::scenarios)
            .filter { it.status in 200..299 }
            .groupBy(StatefulResourceResolver::toOperationKey)
            .values
            .map { scenarios ->
                scenarios.minBy {
                    // Lower rank wins, and minBy keeps the first scenario on a tie. For statuses
                    // 204, 202 and 201 the 201 scenario is chosen, and for 200 and 201 whichever
                    // came first is kept.
                    when (it.status) {
                        200, 201 -> 0
                        202 -> 2
                        else -> 1
                    }
                }
            }

        // All the scenarios that have a path and can be used as routes
        val routes = scenariosByOperation.mapNotNull { it.toOperationRoute() }
        // Collection paths of the item routes, plus the paths of GET routes returning objects
        val routePaths = routes.filter { it.pathIdentifier != null }
            .groupBy(OperationRoute::collectionPath).keys + routes.filter { route ->
            route.method == "GET" && route.hasObjectResponse()
        }.map { it.path }


        // routePaths is a Set, so each resource path is visited once. An operation can fall under
        // two resource paths, its collection path and its own path, and putIfAbsent lets the first
        // path that produces it win.
        return buildMap {
            for (resourcePath in routePaths) {
                // Explicit operations stay in this list on purpose: they still supply identifier
                // hints, scope parameters and candidate identifier fields, even though only the
                // uncovered ones are emitted.
                val operations = routes
                    .filter { it.collectionPath == resourcePath || it.path == resourcePath }

                val inferredOperations = operations
                    .filterNot { it.identity in explicitOperations }

                // Path parameter name shared by the item routes, used as a hint for the identifier field
                val pathIdentifierName = operations
                    .mapNotNull(OperationRoute::pathIdentifier)
                    .distinct()
                    .singleOrNull()

                // Only POST routes and GET routes on items or object responses vote on the
                // identifier. Any conflict among them yields null, and the continue skips the
                // whole resource.
                val identifierField = operations.filter { route ->
                    route.method == "POST" ||
                            (route.method == "GET" && (route.pathIdentifier != null || route.hasObjectResponse()))
                }
                    .map { it.resolveIdentifierFor(pathIdentifierName) }
                    .let { resolutions ->
                        val ambiguousFields = resolutions
                            .filterIsInstance<Resolution.Ambiguous>()
                            .flatMap(Resolution.Ambiguous::names)
                            .distinct()

                        // An Ambiguous result from any single route, such as two x-id-field
                        // declarations in one body, rejects the resource even if every other route
                        // agrees.
                        if (ambiguousFields.isNotEmpty()) {
                            reportAmbiguousIdField(diagnostics, resourcePath, ambiguousFields)
                            null
                        } else {
                            resolutions
                                .filterIsInstance<Resolution.Resolved>()
                                .map(Resolution.Resolved::field)
                                .distinctBy(IdentifierField::name)
                                .let {
                                    // Different routes may each resolve cleanly but to different
                                    // names. For example, POST resolving "orderId" and GET
                                    // resolving "id" is reported as a conflict. When no route
                                    // voted at all, the default "id" is used.
                                    if (it.size > 1) {
                                        reportAmbiguousIdField(diagnostics, resourcePath, it.map(IdentifierField::name).distinct())
                                        null
                                    } else it.singleOrNull() ?: IdentifierField(DEFAULT_ID_FIELD, listOf(DEFAULT_ID_FIELD))
                                }
                        }
                    } ?: continue

                // When any route has path variables before its last segment, only a configured
                // resource with exactly this base path may claim it. Otherwise a prefix match is
                // allowed. A null here means ambiguity was already reported, so the resource is
                // skipped.
                val keyFromPath = resolveResourceKey(
                    resourcePath = resourcePath,
                    resources = resources,
                    diagnostics = diagnostics,
                    exactOnly = operations.any { it.scopePathParameters.isNotEmpty() }
                ) ?: continue

                for (operation in inferredOperations) {
                    val implicitRoute = operation.toResolvedResourceOperation(
                        resourcePath,
                        keyFromPath,
                        identifierField
                    ) ?: continue
                    // A route whose method has no CRUD mapping, or whose create link cannot be
                    // built, was already dropped by the continue above.
                    putIfAbsent(operation.identity, implicitRoute)
                }
            }
        }
    }

    /**
     * Collection routes map GET, POST and DELETE, while item routes map GET, PUT, PATCH and DELETE
     * through the trailing path variable. Any other method, such as POST on an item path, yields
     * null and is not inferred.
     */
    private fun OperationRoute.toResolvedResourceOperation(
        resourcePath: String,
        keyFromPath: String,
        identifierField: IdentifierField
    ) = if (pathIdentifier == null) {
        if (path != resourcePath) null
        else when (method) {
            "GET" -> CrudOperation.READ
            "POST" -> CrudOperation.CREATE
            "DELETE" -> CrudOperation.DELETE
            else -> null
        }?.let { operation ->
            if (operation == CrudOperation.CREATE) {
                // Created resources are linked through the identifier found in the response body
                (resolveIdentifierFor(identifierField.name) as? Resolution.Resolved)
                    ?.field
                    ?.takeIf { "*" !in it.pointer }
                    ?.let { Pair(operation, Pair(LinkExpression.ResponseBody(it.pointer), it.name)) }
            } else Pair(operation, Pair(LinkExpression.None, identifierField.name))
        }
    } else {
        // The item's trailing path variable becomes the link, so a call to /orders/{orderId}
        // addresses the resource by the orderId value in the request path.
        when (method) {
            "GET" -> CrudOperation.READ
            "PUT" -> CrudOperation.UPSERT
            "PATCH" -> CrudOperation.UPDATE
            "DELETE" -> CrudOperation.DELETE
            else -> null
        }?.let { op -> Pair(op, Pair(LinkExpression.RequestPath(pathIdentifier), identifierField.name)) }
    }?.let { (operation, pair) ->
        val (link, fieldName) = pair
        // The unnamed null is passed positionally to the parameter that follows linkExpression.
        ResolvedResourceOperation(
            resourceName = keyFromPath,
            identity = identity,
            properties = ResourceOperationProperties(action = operation),
            identifierExpression = link,
            idempotencyKeyExpression = null,
            identifierConfigLocation = "implicit inference from $path",
            responseIdentifierFieldName = fieldName,
            scopePathParameters = scopePathParameters
        )
    }

    private fun Scenario.toOperationRoute(): OperationRoute? {
        // Scenarios without a path pattern cannot become routes, and neither can those with an
        // empty segment list, checked just below.
        val httpPathPattern = httpRequestPattern.httpPathPattern ?: return null
        val pathPattern = httpPathPattern.onPatterns { it }
        if (pathPattern.isEmpty()) return null
        val path = normalizePath(httpPathPattern.toInternalPath())
        // Keys of every variable segment in path order, for example [userId, orderId] for
        // /users/{userId}/orders/{orderId}.
        val pathVariables = pathPattern.filter { it.pattern !is ExactValuePattern }.mapNotNull { segment -> segment.key }
        // pathIdentifier is the last segment's key only when that segment is a variable. For
        // /users/{userId}/orders it is null.
        val lastSegment = pathPattern.last().let { seg -> seg.key.takeIf { seg.pattern !is ExactValuePattern } }
        // For /users/{userId}/orders/{orderId} this gives collectionPath /users/{userId}/orders,
        // pathIdentifier orderId and scope [userId]. For /users/{userId}/orders it gives
        // collectionPath equal to the path and scope [userId].
        val collectionPath = if (lastSegment == null) path else normalizePath(path.substringBeforeLast('/'))
        return OperationRoute(
            scenario = this,
            identity = StatefulResourceResolver.toOperationKey(this),
            method = method.uppercase(),
            path = path,
            collectionPath = collectionPath,
            pathIdentifier = lastSegment,
            scopePathParameters = pathVariables.dropLast(if (lastSegment == null) 0 else 1)
        )

    }

    private fun OperationRoute.hasObjectResponse(): Boolean =
        scenario.httpResponsePattern.body.containsObjectPattern(scenario.resolver)

    private fun OperationRoute.resolveIdentifierFor(pathIdentifierName: String?): Resolution =
        resolveIdentifierField(scenario.httpResponsePattern.body, scenario.resolver, pathIdentifierName)

    private data class OperationRoute(
        val scenario: Scenario,
        val identity: OperationIdentity,
        val method: String,
        val path: String,
        val collectionPath: String,
        val pathIdentifier: String?,
        val scopePathParameters: List<String>
    )

    /**
     * pointer lists the steps from the body root to the field: property names, "*" for any element
     * of a list, and a numeric index for a fixed-position array element.
     */
    private data class IdentifierField(
        val name: String,
        val pointer: List<String>
    )

    private sealed interface Resolution {
        data class Resolved(val field: IdentifierField) : Resolution
        data class Ambiguous(val names: List<String>) : Resolution
    }

    /**
     * Tries three sources in order, and the first non-empty one decides: x-id-field extensions,
     * then fields named after the path variable, then fields named "id". Two or more hits in one
     * source are Ambiguous. With no hits at all it falls back to "id" at the root, whether or not
     * the schema has that field.
     */
    private fun resolveIdentifierField(
        pattern: Pattern,
        resolver: Resolver,
        pathIdentifierName: String?
    ): Resolution {
        // Identifier fields should have priority
        val extensionFields = collectExtensionIdFields(pattern, resolver, emptyList())
        if (extensionFields.size > 1) {
            return Resolution.Ambiguous(extensionFields.map(IdentifierField::name).distinct())
        } else if (extensionFields.size == 1) {
            return Resolution.Resolved(extensionFields.single())
        }

        val pathFields = pathIdentifierName
            ?.let { collectPathFields(pattern, resolver, it, emptyList()) }
            .orEmpty()
        if (pathFields.size > 1) {
            return Resolution.Ambiguous(pathFields.map(IdentifierField::name).distinct())
        } else if (pathFields.size == 1) {
            return Resolution.Resolved(pathFields.single())
        }

        val conventionalFields = collectIdentifierFields(pattern, resolver, emptyList())
        return when {
            conventionalFields.size > 1 -> Resolution.Ambiguous(conventionalFields.map(IdentifierField::name).distinct())
            conventionalFields.size == 1 -> Resolution.Resolved(conventionalFields.single())
            else -> Resolution.Resolved(IdentifierField(DEFAULT_ID_FIELD, listOf(DEFAULT_ID_FIELD)))
        }
    }

    @Suppress("DanglingJavadoc")
    private fun collectPathFields(
        pattern: Pattern,
        resolver: Resolver,
        hintFieldName: String,
        path: List<String>,
        depth: Int = 0
    ): List<IdentifierField> {
        // The depth cap and the cycle prevention wrapped around resolvedHop both keep recursive or
        // self-referencing schemas from looping forever.
        if (depth > 32) return emptyList()
        val resolved = resolver.withCyclePrevention(pattern) { cycleSafeResolver -> resolvedHop(pattern, cycleSafeResolver) }

        /**
         * Keep descending through arrays and objects until a property named (hintFieldName) has been reached,
         * then return the property name and the path to it
         */

        return when (resolved) {
            is ListPattern -> collectPathFields(resolved.pattern, resolver, hintFieldName, path + "*", depth + 1)
            is JSONArrayPattern -> resolved.pattern.flatMapIndexed { index, child ->
                collectPathFields(child, resolver, hintFieldName, path + index.toString(), depth + 1)
            }

            is PossibleJsonObjectPatternContainer -> {
                val jsonObject = resolved.jsonObjectPattern(resolver)
                jsonObject?.pattern?.entries?.flatMap { (rawKey, value) ->
                    val fieldName = rawKey.removeSuffix("?")
                    // Matching stops descending on that branch, but sibling properties are still
                    // searched, so the same name found at two places yields two entries.
                    if (fieldName == hintFieldName) {
                        listOf(IdentifierField(fieldName, path + fieldName))
                    } else {
                        collectPathFields(value, resolver, hintFieldName, path + fieldName, depth + 1)
                    }
                }.orEmpty()
            }

            else -> emptyList()
        }
    }

    private fun collectIdentifierFields(
        pattern: Pattern,
        resolver: Resolver,
        path: List<String>,
        depth: Int = 0
    ): List<IdentifierField> {
        if (depth > 32) return emptyList()
        val resolved = resolver.withCyclePrevention(pattern) { cycleSafeResolver -> resolvedHop(pattern, cycleSafeResolver) }
        return when (resolved) {
            is ListPattern -> collectIdentifierFields(resolved.pattern, resolver, path + "*", depth + 1)
            is JSONArrayPattern -> resolved.pattern.flatMapIndexed { index, child ->
                collectIdentifierFields(child, resolver, path + index.toString(), depth + 1)
            }

            is PossibleJsonObjectPatternContainer -> {
                val jsonObject = resolved.jsonObjectPattern(resolver)
                jsonObject?.pattern?.entries?.flatMap { (rawKey, value) ->
                    val fieldName = rawKey.removeSuffix("?")
                    // For a body {id, customer: {id}} this returns two "id" entries with pointers
                    // [id] and [customer, id]. The caller then reports Ambiguous(["id"]) even
                    // though only one name is listed.
                    if (fieldName == DEFAULT_ID_FIELD) listOf(IdentifierField(fieldName, path + fieldName)) else collectIdentifierFields(
                        value,
                        resolver,
                        path + fieldName,
                        depth + 1
                    )
                }.orEmpty()
            }

            else -> emptyList()
        }
    }

    private fun collectExtensionIdFields(
        pattern: Pattern,
        resolver: Resolver,
        path: List<String>,
        depth: Int = 0
    ): List<IdentifierField> {
        if (depth > 32) return emptyList()
        val resolved = resolver.withCyclePrevention(pattern) { cycleSafeResolver -> resolvedHop(pattern, cycleSafeResolver) }

        return when (resolved) {
            is ListPattern -> collectExtensionIdFields(resolved.pattern, resolver, path + "*", depth + 1)
            is JSONArrayPattern -> resolved.pattern.flatMapIndexed { index, child ->
                collectExtensionIdFields(child, resolver, path + index.toString(), depth + 1)
            }

            is PossibleJsonObjectPatternContainer -> {
                val jsonObject = resolved.jsonObjectPattern(resolver)
                // A string declared on the container wins over one on its object pattern.
                // Non-string values are ignored.
                val fieldName = (resolved.extensions[ID_FIELD_EXTENSION] as? String)
                    ?: (jsonObject?.extensions?.get(ID_FIELD_EXTENSION) as? String)
                when {
                    fieldName.isNullOrBlank() -> jsonObject?.pattern?.entries?.flatMap { (rawKey, value) ->
                        collectExtensionIdFields(value, resolver, path + rawKey.removeSuffix("?"), depth + 1)
                    }.orEmpty()

                    else -> listOf(IdentifierField(fieldName, path + fieldName))
                }
            }

            else -> emptyList()
        }
    }

    private fun isObjectContainer(pattern: Pattern, resolver: Resolver, depth: Int): Boolean {
        if (depth > 32) return false
        val resolved = resolver.withCyclePrevention(pattern) { cycleSafeResolver -> resolvedHop(pattern, cycleSafeResolver) }
        // ListPattern is excluded explicitly, even if it also passes the container check, so only
        // a real object counts.
        return resolved is PossibleJsonObjectPatternContainer && resolved !is ListPattern
    }

    /**
     * Lists and fixed arrays return true when an element resolves to an object. Objects recurse
     * into their property values, and any other leaf returns false. So an object whose properties
     * are all scalar returns false, while {items: [ {..} ]} returns true.
     */
    private fun Pattern.containsObjectPattern(resolver: Resolver, depth: Int = 0): Boolean {
        if (depth > 32) return false
        return when (val resolved = resolver.withCyclePrevention(this) { cycleSafeResolver -> resolvedHop(this, cycleSafeResolver) }) {
            is ListPattern -> isObjectContainer(resolved.pattern, resolver, depth + 1)
            is JSONArrayPattern -> resolved.pattern.any { value ->
                isObjectContainer(value, resolver, depth + 1)
            }

            is PossibleJsonObjectPatternContainer -> resolved.jsonObjectPattern(resolver)?.pattern?.values?.any { value ->
                value.containsObjectPattern(resolver, depth + 1)
            } == true

            else -> false
        }
    }

    private fun resolveResourceKey(
        resourcePath: String,
        resources: List<ResourceDetails>,
        diagnostics: DiagnosticCollector,
        exactOnly: Boolean
    ): String? {
        val matches = resources.filter { resource -> resource.matchesResourcePath(resourcePath, exactOnly) }
        // A path that no configured resource matches still gets a resource key, the synthetic
        // implicit name, so that case never returns null.
        if (matches.isEmpty()) return toImplicitName(resourcePath)
        val longestBasePath = matches.maxOfOrNull { normalizePath(it.basePath).length }
        // The longest base path wins. For /api/orders/items with resources at /api and /api/orders
        // (non-exact matching), only /api/orders remains.
        val narrowestMatches = matches.filter { normalizePath(it.basePath).length == longestBasePath }
        if (narrowestMatches.size > 1) {
            diagnostics.record(
                StatefulMockDiagnostic(
                    phase = DiagnosticPhase.SETUP,
                    category = DiagnosticCategory.CONFIGURATION,
                    diagnosticCode = "resource.operation.inference.ambiguous_resource",
                    message = "Implicit resource '$resourcePath' is covered by multiple configured resources: ${narrowestMatches.joinToString { resource -> resource.name }}",
                    location = resourcePath
                )
            )
            // Several resources sharing the same longest base path cannot be told apart, so the
            // caller skips this resource.
            return null
        }
        return narrowestMatches.singleOrNull()?.name
    }

    private fun ResourceDetails.matchesResourcePath(resourcePath: String, exactOnly: Boolean): Boolean {
        val basePath = normalizePath(basePath)
        // Base paths are normalized before comparing, so the comparison is between normalized
        // forms.
        if (basePath == resourcePath) return true
        if (exactOnly) return false
        val remainder = when {
            basePath == "/" -> resourcePath.removePrefix("/")
            // The "/" separator is required, so base /orders matches /orders/items but not
            // /ordersX. Base "/" matches any path with a non-blank remainder.
            resourcePath.startsWith("$basePath/") -> resourcePath.removePrefix("$basePath/")
            else -> return false
        }
        return remainder.isNotBlank()
    }

    /**
     * The diagnostic is reported in the SETUP phase under the CONFIGURATION category. After it,
     * the caller skips the resource rather than failing the whole inference.
     */
    private fun reportAmbiguousIdField(diagnostics: DiagnosticCollector, resourcePath: String, fieldNames: List<String>) {
        diagnostics.record(
            StatefulMockDiagnostic(
                phase = DiagnosticPhase.SETUP,
                category = DiagnosticCategory.CONFIGURATION,
                diagnosticCode = "resource.operation.inference.ambiguous_id_field",
                message = "Implicit resource '$resourcePath' has conflicting x-id-field declarations: ${fieldNames.joinToString()}",
                location = resourcePath
            )
        )
    }
}
