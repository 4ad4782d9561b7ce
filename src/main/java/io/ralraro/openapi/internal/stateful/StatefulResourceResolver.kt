/*
 * Matches each operation in the stateful resource configuration to exactly one OpenAPI scenario
 * and builds a resolved description of it. mapOperations flattens the features' scenarios and
 * indexes them by operationId. For each resource operation it then finds the scenario under the
 * resource's basePath, merges the operation's own properties over the resource's common
 * properties, and parses the identifier, idempotency key and error message path expressions.
 * Results are keyed by method, normalized path and operationId. Every validation failure throws a
 * ContractException prefixed with a location that points either into the spec at baseUrl or into
 * resources[i].operations[j].
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.URLPathSegmentPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern

internal object StatefulResourceResolver {
    fun mapOperations(
        features: List<Feature>,
        resources: List<ResourceDetails>,
        baseUrl: String? = null
    ): Map<OperationIdentity, ResolvedResourceOperation> {
        val allScenarios = features.flatMap { it.scenarios }
        // Scenarios without an operationId are dropped. distinctBy collapses scenarios that share
        // uppercased method, normalized path and operationId, so each OpenAPI operation is counted
        // once by the ambiguity check in findScenario.
        val scenariosByOperationId = allScenarios
            .filterNot { it.operationMetadata?.operationId.isNullOrBlank() }
            .distinctBy(::toOperationKey)
            .groupBy { it.operationMetadata?.operationId.orEmpty() }

        // linkedMapOf keeps insertion order, so the returned map follows resource order first and
        // then operation order.
        val mappedOperations = linkedMapOf<OperationIdentity, ResolvedResourceOperation>()
        resources.forEachIndexed { resourceIndex: Int, resource ->
            resource.operations.forEachIndexed { operationIndex, operation ->
                val location = describeOperationLocation(baseUrl, resourceIndex, operationIndex, "id")
                val scenario = findScenario(operation, resource, allScenarios, scenariosByOperationId, location)
                val key = toOperationKey(scenario)

                val contractOperation = mergeOperationProperties(
                    operation,
                    resource.commonOperationProperties,
                    scenario.method,
                    resource.name,
                    describeOperationLocation(baseUrl, resourceIndex, operationIndex, "action")
                )

                // The location points at the operation when the operation sets its own identifier,
                // and otherwise at commonOperationProperties, matching where the merged value came
                // from.
                val actionLocation = describeCommonProperty(baseUrl, resourceIndex, operationIndex, operation.identifier != null, "identifier")
                val actionIdentifier = parseActionIdentifier(contractOperation.identifier, actionLocation, contractOperation.action, scenario)
                val idempotencyKey = parseIdempotencyKey(
                    contractOperation.idempotencyKey,
                    describeCommonProperty(baseUrl, resourceIndex, operationIndex, operation.idempotencyKey != null, "idempotencyKey")
                )
                // A name is recorded only when exactly one response identifier is inferred. Two or
                // more leave the name null and set the ambiguous flag instead.
                val responseIdentifierParameters = IdentifierInference.identifiersFromResponse(scenario)
                val errorMessagePath = contractOperation.errorMessagePath?.let {
                    parseErrorMessagePath(it, describeCommonProperty(baseUrl, resourceIndex, operationIndex, operation.errorMessagePath != null, "errorMessagePath"))
                }

                val resolvedOperation = ResolvedResourceOperation(
                    resourceName = resource.name,
                    identity = key,
                    properties = contractOperation,
                    identifierExpression = actionIdentifier,
                    idempotencyKeyExpression = idempotencyKey,
                    identifierConfigLocation = actionLocation,
                    responseIdentifierFieldName = responseIdentifierParameters.singleOrNull(),
                    responseIdentifierFieldIsAmbiguous = responseIdentifierParameters.size > 1,
                    scopePathParameters = listPathParamNames(scenario, actionIdentifier),
                    errorMessagePointer = errorMessagePath
                )
                // putIfAbsent returns the existing entry, so a second resource that maps the same
                // operation key fails here instead of silently replacing the first one.
                val previous = mappedOperations.putIfAbsent(key, resolvedOperation)
                if (previous != null) {
                    throw ContractException(
                        "$location: OpenAPI operation '${key.operationId}' (${key.method} ${key.path}) is assigned to multiple resources: '${previous.resourceName}' and '${resource.name}'."
                    )
                }
            }
        }
        return mappedOperations
    }

    /**
     * The method is uppercased and the path normalized, so "get" with "items/" and "GET" with
     * "/items" produce the same key.
     */
    fun toOperationKey(scenario: Scenario): OperationIdentity =
        OperationIdentity(scenario.method.uppercase(), scenario.path.normalizePath(), scenario.operationMetadata?.operationId.orEmpty())

    private fun findScenario(
        operation: ResourceOperationDetails,
        resource: ResourceDetails,
        scenarios: List<Scenario>,
        scenariosByOperationId: Map<String, List<Scenario>>,
        location: String,
    ): Scenario {
        // Candidates must share the operationId and sit at or under basePath. A basePath of "/"
        // accepts every path.
        val matches = scenariosByOperationId[operation.id].orEmpty().filter { it.path.pathMatches(resource.basePath) }
        if (matches.isEmpty()) {
            // Hint at operations under the base path that could not be matched because they lack an operationId
            val availableOperations = scenarios
                .filter { it.operationMetadata?.operationId.isNullOrBlank() && it.path.pathMatches(resource.basePath) }
                .map { "${it.method} ${it.path}" }.distinct()
                .takeIf { it.isNotEmpty() }
                ?.let { " OpenAPI operations under that basePath without operationId: ${it.joinToString()}." }
                .orEmpty()
            throw ContractException("$location: Stateful resource '${resource.name}' under basePath '${resource.basePath}' refers to operationId '${operation.id}', but no matching OpenAPI operation was found.$availableOperations")
        }
        // Two or more distinct method and path pairs carry this operationId under the same
        // basePath, so the choice is ambiguous.
        if (matches.size > 1) {
            val candidates = matches.joinToString { "${it.method} ${it.path}" }
            throw ContractException("$location: Stateful resource '${resource.name}' under basePath '${resource.basePath}' has ambiguous operationId '${operation.id}'; it matches: $candidates.")
        }
        return matches.single()
    }

    // The trailing path parameter is left out when it carries the action's identifier
    private fun listPathParamNames(scenario: Scenario, actionIdentifier: LinkExpression?): List<String> {
        // Yields the keys of the non-exact segments in declared order. For example,
        // /orders/{orderId}/items/{itemId} gives [orderId, itemId].
        val declaredParameters = scenario.httpRequestPattern.httpPathPattern?.onPatterns(::nonExactPathSegmentKeys).orEmpty()
        val lastParameter = (actionIdentifier as? LinkExpression.RequestPath)?.name
        // Continuing the example, a RequestPath identifier naming itemId drops it, leaving
        // [orderId]. Naming orderId drops nothing, because orderId is not the last parameter.
        val omittedParameter = lastParameter.takeIf { it == declaredParameters.lastOrNull() }
        return declaredParameters.dropLast(if (omittedParameter == null) 0 else 1)
    }

    private fun nonExactPathSegmentKeys(patterns: List<URLPathSegmentPattern>): List<String> =
        patterns.filterNot { it.pattern is ExactValuePattern }.mapNotNull { it.key }

    /**
     * Returns null when the path has no segments.
     */
    private fun lastPathPattern(patterns: List<URLPathSegmentPattern>) = patterns.lastOrNull()?.pattern

    private fun String.pathMatches(basePath: String): Boolean {
        val normalizedBasePath = basePath.normalizePath()
        val normalizedOperationPath = normalizePath()
        // The prefix check requires a "/" after the base, so basePath /orders does not capture
        // /ordersArchive.
        return normalizedBasePath == "/" || normalizedOperationPath == normalizedBasePath || normalizedOperationPath.startsWith("$normalizedBasePath/")
    }

    /**
     * For example, " orders/ " becomes "/orders", while "", "/" and "///" all become "/".
     */
    private fun String.normalizePath(): String = trim().trimEnd('/').let { path ->
        when {
            path.isEmpty() -> "/"
            path.startsWith('/') -> path
            else -> "/$path"
        }
    }

    private fun parseIdentifier(
        expression: String,
        location: String,
    ): LinkExpression {
        // Only IllegalArgumentException is converted to a ContractException here. Any other
        // exception from the parser propagates unchanged.
        val parsed = try {
            ExpressionResolver.parse(expression)
        } catch (exception: IllegalArgumentException) {
            fail(location, "invalid identifier expression '$expression': ${exception.message}")
        }
        return parsed
    }

    private fun parseActionIdentifier(
        expression: String?,
        location: String,
        action: CrudOperation?,
        scenario: Scenario,
    ): LinkExpression? {
        // When no identifier is configured the result is null, which is distinct from an explicit
        // LinkExpression.None.
        if (expression == null) return null
        val parsed = parseIdentifier(expression, location)
        // 'none' is accepted only for READ or DELETE when the last path segment is exact or there
        // is no path pattern. GET /orders qualifies, but GET /orders/{id} or any CREATE is
        // rejected.
        if (parsed == LinkExpression.None && !(action in setOf(CrudOperation.READ, CrudOperation.DELETE) && !hasNonExactPathPattern(scenario))) {
            fail(location, "'none' is only valid for collection read and delete operations")
        }
        return parsed
    }

    private fun parseIdempotencyKey(expression: String?, location: String): LinkExpression? {
        if (expression == null) return null
        val parsed = parseIdentifier(expression, location)
        if (parsed == LinkExpression.None) fail(location, "'none' cannot be used as an idempotency key")
        // Only 'none' and response-body expressions are rejected. Every other expression kind is
        // returned as parsed.
        if (parsed is LinkExpression.ResponseBody) fail(location, "an idempotency key must come from the request")
        return parsed
    }

    private fun parseErrorMessagePath(expression: String, location: String): List<String> {
        val path = try {
            // Both a failed prefix check and a pointer parse error raise IllegalArgumentException,
            // which the catch below reports. The pointer passed on starts at "#/".
            require(expression.startsWith("\$response.body#/")) { "expected a response body JSON Pointer" }
            ExpressionResolver.parsePointer(expression.removePrefix("\$response.body"))
        } catch (exception: IllegalArgumentException) {
            throw ContractException("$location: invalid error message path '$expression': ${exception.message}")
        }
        return path
    }

    /**
     * The Nothing return type lets callers use fail as an expression and lets the compiler treat
     * the code after it as unreachable.
     */
    private fun fail(location: String, message: String): Nothing =
        throw ContractException("$location: $message.")

    private fun hasNonExactPathPattern(scenario: Scenario): Boolean =
        scenario.httpRequestPattern.httpPathPattern?.onPatterns(::lastPathPattern)?.let { it !is ExactValuePattern } == true

    /**
     * For example, a null baseUrl with resource 0, operation 2 and "id" gives "Stateful resource
     * config at resources[0].operations[2].id".
     */
    private fun describeOperationLocation(baseUrl: String?, resourceIndex: Int, operationIndex: Int, property: String): String =
        if (baseUrl != null) "Spec '$baseUrl'#/resources/$resourceIndex/resource/operations/$operationIndex/operation/$property"
        else "Stateful resource config at resources[$resourceIndex].operations[$operationIndex].$property"

    private fun describeCommonProperty(baseUrl: String?, resourceIndex: Int, operationIndex: Int, overriddenOnOperation: Boolean, property: String): String =
        if (overriddenOnOperation) describeOperationLocation(baseUrl, resourceIndex, operationIndex, property)
        else if (baseUrl != null) "Spec '$baseUrl'#/resources/$resourceIndex/resource/commonOperationProperties/$property"
        else "Stateful resource config at resources[$resourceIndex].commonOperationProperties.$property"

    private fun mergeOperationProperties(
        operation: ResourceOperationDetails,
        common: ResourceOperationProperties,
        method: String,
        resourceName: String,
        location: String,
    ): ResourceOperationProperties {
        // The action comes from the operation first, then from the common properties, then from
        // the HTTP method. A HEAD operation that declares neither therefore fails.
        val action = operation.action
            ?: common.action
            ?: actionForMethod(method)
            ?: throw ContractException("$location: Operation '${operation.id}' on resource '$resourceName' uses HTTP method '$method' and must declare an action.")
        return ResourceOperationProperties(
            identifier = operation.identifier ?: common.identifier,
            idempotencyKey = operation.idempotencyKey ?: common.idempotencyKey,
            action = action,
            errorMessagePath = operation.errorMessagePath ?: common.errorMessagePath,
            update = operation.update.takeIf { it.isNotEmpty() } ?: common.update,
        )
    }

    /**
     * The method is uppercased, so lowercase verbs also map. Any other method returns null, which
     * forces an explicit action.
     */
    private fun actionForMethod(method: String): CrudOperation? = when (method.uppercase()) {
        "GET" -> CrudOperation.READ
        "POST" -> CrudOperation.CREATE
        "PATCH", "PUT" -> CrudOperation.UPDATE
        "DELETE" -> CrudOperation.DELETE
        else -> null
    }
}
