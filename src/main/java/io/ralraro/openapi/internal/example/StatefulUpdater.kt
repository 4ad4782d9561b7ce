/*
 * Applies an update request to a stored resource and builds the HTTP response from the result. It
 * checks that the request body is a JSON object, resolves the resource identifier and identity,
 * and then asks the resource store to transform the stored resource that matches the request. The
 * transform merges the request object into the saved response snapshot at the located sub-path,
 * using the create-response, success-response and request-body patterns as guides. It then applies
 * the configured literal or request-sourced updates by JSON Pointer. The updated resource is
 * projected through the success response pattern and the resource mapping. Every failure is
 * reported as a runtime diagnostic, and the lazily built fallback response is returned.
 */
package io.ralraro.openapi.internal.example

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.jsonoperator.PathSegment
import io.ralraro.core.jsonoperator.value.ValueOperator
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.openapi.internal.stateful.CrudOperation
import io.ralraro.openapi.internal.stateful.DiagnosticCategory
import io.ralraro.openapi.internal.stateful.DiagnosticCollector
import io.ralraro.openapi.internal.stateful.DiagnosticPhase
import io.ralraro.openapi.internal.stateful.ExpressionResolution
import io.ralraro.openapi.internal.stateful.ExpressionResolver
import io.ralraro.openapi.internal.stateful.LinkExpression
import io.ralraro.openapi.internal.stateful.ResolvedResourceOperation
import io.ralraro.openapi.internal.stateful.ResourceStore
import io.ralraro.openapi.internal.stateful.ResourceStoreKey
import io.ralraro.openapi.internal.stateful.ResourceUpdate
import io.ralraro.openapi.internal.stateful.SpecUpdateResult
import io.ralraro.openapi.internal.stateful.StatefulMockDiagnostic
import io.ralraro.openapi.internal.stateful.StatefulResourceResolver
import io.ralraro.openapi.internal.stateful.StoredResource
import io.ralraro.stub.ResponseDetails

/**
 * Holds no per-request state. The ignoredFields set is used only as the non-patchable field set
 * for PATCH requests: those fields are skipped when merging and are stripped from the body that is
 * echoed back.
 */
internal class StatefulUpdater(
    private val resourceStore: ResourceStore,
    private val failureReporter: DiagnosticCollector,
    private val pathResolver: ResourceMapper,
    private val valueSource: ExampleMatcher,
    private val ignoredFields: Set<String> = emptySet(),
) {
    /**
     * Pairs a pattern with its resolver so the recursive merge can step into child keys and keep
     * the same resolver throughout.
     */
    private inner class PatternScope(
        private val pattern: Pattern,
        private val resolver: Resolver,
    ) {
        /**
         * Returns null when the pattern is not object-like or declares the key in neither its
         * plain form nor its "key?" form.
         */
        fun childScope(key: String): PatternScope? {
            val child = findChildPattern(pattern, key, resolver) ?: return null
            return PatternScope(pattern = child, resolver = resolver)
        }

        /**
         * Gives the declared keys with optionality removed, in declaration order. For example,
         * keys "name" and "tag?" give {"name", "tag"}. The set is empty when the pattern does not
         * resolve to an object pattern.
         */
        fun fieldNames(): Set<String> {
            val objectPattern =
                resolver
                    .withCyclePrevention(pattern) { resolvedHop(pattern, it) }
                    ?.let { it as? PossibleJsonObjectPatternContainer }
                    ?.jsonObjectPattern(resolver)
            return objectPattern?.pattern?.keys?.mapTo(LinkedHashSet()) { it.withoutOptionality() }.orEmpty()
        }

        fun matches(value: Value): Boolean = matchesPattern(pattern, value, resolver)
    }

    /**
     * Runs its steps in a fixed order: validate the body, resolve the identifier, find the
     * identity, transform in the store, then build the response. Each early exit reports a
     * diagnostic and returns the fallback response.
     */
    fun handleUpdate(
        feature: Feature,
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
        operations: List<ResolvedResourceOperation>,
        responseProvider: () -> HttpResponse,
        details: ResponseDetails,
        onNotFound: (identifier: String) -> HttpResponse,
    ): HttpResponse {
        // Because of lazy, responseProvider runs at most once, and only when a failure or a
        // response-body identifier actually needs the fallback.
        val fallbackResponse by lazy(responseProvider)
        val body =
            when (val resolvedBody = request.body) {
                is JSONObjectValue -> resolvedBody
                // An empty body is accepted only when every configured update uses a literal value
                emptyString if operation.properties.update.isNotEmpty() &&
                    operation.properties.update.all { it.usingRequest == null } -> JSONObjectValue()
                else ->
                    return recordFailure(
                        fallbackResponse,
                        code = "update.request.unsupported",
                        message = "Update request body must be a JSON object",
                        feature = feature,
                        operation = operation,
                    )
            }

        // The fallback response is forced here only when the identifier expression reads from the
        // response body. Otherwise null is passed and the provider is not called.
        val resolution =
            operation.resolveIdentifier(
                request,
                scenario,
                if (operation.identifierExpression is LinkExpression.ResponseBody) fallbackResponse else null,
            )
        // The Unresolved reason is used when there is one. Any other resolution result gets the
        // generic message.
        val identifier = (resolution as? ExpressionResolution.Resolved)?.value
            ?: return recordFailure(
                fallbackResponse,
                code = "update.identifier.unresolved",
                message = (resolution as? ExpressionResolution.Unresolved)?.reason ?: "Update requires a configured resource identifier",
                feature = feature,
                operation = operation,
                category = DiagnosticCategory.IDENTIFIER,
            )

        // The identity gives the identifier field name and the pointers used to find the resource
        // object inside the snapshot.
        val identity =
            pathResolver.findResourceIdentity(operations, operation)
                ?: return recordFailure(
                    fallbackResponse,
                    code = "update.identifier.field.unresolved",
                    message = "The configured identifier source does not provide a resource field name",
                    feature = feature,
                    operation = operation,
                    category = DiagnosticCategory.IDENTIFIER,
                )

        // Resources are keyed by specification path together with resource name, so the same
        // resource name under different specs stays separate.
        val key = ResourceStoreKey(feature.path, operation.resourceName)
        // Filled from inside the transform lambda so the fields can be reported once the store
        // returns Updated.
        val ignored = mutableSetOf<String>()
        val responsePattern = details.successResponse?.responseBodyPattern
        // PUT replaces request-managed fields, and PATCH skips non-patchable fields. Any other
        // method merges without either rule.
        val isPut = scenario.method.equals("PUT", ignoreCase = true)
        val isPatch = scenario.method.equals("PATCH", ignoreCase = true)
        // For PATCH the non-patchable fields are left out of the body echoed into the response
        val requestBody = if (isPatch) body.copy(body.jsonObject - ignoredFields) else body

        // The transform receives the full body because mergeObjects skips non-patchable fields on
        // its own. The transform yields null when computeSnapshotUpdate cannot locate the resource
        // data.
        val result = resourceStore.patchWhere(
            key,
            identifier,
            matcher = { resource ->
                valueSource.matchesExampleRequest(resource, request, scenario, operation, operations)
            },
            patcher = { resource ->
                computeSnapshotUpdate(
                    ResourceSnapshotUpdateInput(
                        feature = feature,
                        operations = operations,
                        resource = resource,
                        requestBody = body,
                        identity = identity,
                        responsePattern = responsePattern,
                        scenario = scenario,
                        replaceRequestManagedFields = isPut,
                        nonPatchableFields = if (isPatch) ignoredFields else emptySet(),
                        mappings = operation.properties.update,
                        request = request,
                        operation = operation,
                    ),
                )?.let { update ->
                    ignored += update.ignoredFields
                    // Omitted paths are added to the earlier ones rather than replacing them, so
                    // fields dropped by an earlier PUT stay recorded.
                    resource.copy(
                        responseSnapshot = update.snapshot,
                        omittedRequestPaths = resource.omittedRequestPaths + update.omittedRequestPaths,
                    )
                }
            },
        )

        return when (result) {
            is SpecUpdateResult.Updated -> {
                // Ignored fields produce a diagnostic only. The value returned by recordFailure is
                // discarded, and the response is still built from the updated resource.
                if (ignored.isNotEmpty()) {
                    recordFailure(
                        fallbackResponse,
                        code = "update.request.fields.ignored",
                        message =
                            "Ignored incompatible or unmapped request field(s): ${ignored.sorted().joinToString()}",
                        feature = feature,
                        operation = operation,
                    )
                }
                // The stored resource is the first source for the response body, and the echoed
                // request body comes next. The resource mapping is applied afterwards.
                mapResponseBody(
                    feature,
                    operation,
                    operations,
                    result.lastResource,
                    listOf(requestBody),
                    fallbackResponse,
                    details,
                ).let {
                    pathResolver.applyResourceMapping(
                        it,
                        request,
                        scenario,
                        operation,
                        operations,
                        details,
                    )
                }
            }
            // The message sent to onNotFound quotes the identifier as a string literal.
            SpecUpdateResult.NotFound ->
                onNotFound("Resource '${identifier.toStringLiteral()}' was not found")
            SpecUpdateResult.InvalidState ->
                recordFailure(
                    fallbackResponse,
                    code = "update.resource.mapping.failed",
                    message = "Saved resource data could not be located for the configured identifier",
                    feature = feature,
                    operation = operation,
                )
        }
    }

    /**
     * Applies the updates in list order, and each one works on the result of the previous one. Any
     * problem throws from operationFailure, which aborts the whole transform.
     */
    private fun applyOperations(
        value: Value,
        updates: List<ResourceUpdate>,
        request: HttpRequest,
        operation: ResolvedResourceOperation,
    ): Value {
        var current = value
        updates.forEach { update ->
            val rawTarget = update.target ?: throw operationFailure(operation, update, "target JSON Pointer is missing")
            val path =
                runCatching { ExpressionResolver.parsePointer(rawTarget) }.getOrElse {
                    throw operationFailure(operation, update, "invalid target JSON Pointer", it)
                }
            // Updates only replace values that already exist and never create new paths. The check
            // runs against the current value, so an earlier update can create what a later one
            // needs.
            if (with(pathResolver) { current.valueAtPath(path) } == null) {
                throw operationFailure(operation, update, "target path does not exist")
            }
            // Fails both when neither source is set and when both are set.
            if ((update.usingRequest == null) == (update.usingValue == null)) {
                throw operationFailure(operation, update, "exactly one of usingRequest or usingValue is required")
            }
            val replacement =
                update.usingRequest?.let {
                    val expression =
                        runCatching { ExpressionResolver.parse(it) }.getOrElse { throw operationFailure(operation, update, "invalid usingRequest expression", it) }
                    // Only request-body expressions are allowed. Their path is read from the
                    // incoming request body, and a missing path is an error.
                    if (expression !is LinkExpression.RequestBody) {
                        throw operationFailure(operation, update, "usingRequest must point into the request body")
                    }
                    with(pathResolver) { request.body.valueAtPath(expression.pointer) }
                        ?: throw operationFailure(operation, update, "request source path does not exist")
                }
                    ?: checkNotNull(update.usingValue) { "A literal value source was checked above" }.let {
                        // Textual literals become StringValue through textValue, so surrounding
                        // JSON quotes are not kept. Every other literal is parsed again from its
                        // JSON text, so 5 becomes a number and {"a":1} becomes an object.
                        if (it.isTextual) StringValue(it.textValue()) else parsedJsonValue(it.toString())
                    }
            val snapshot = current
            // Each segment's kind depends on the container at its prefix. For ["items","0","name"]
            // where items is an array, this gives Key("items"), Index(0), Key("name"). The
            // segments "01" and "-1" are rejected because they fail the non-negative round-trip
            // check.
            val segments =
                path.mapIndexed { index, part ->
                    if (with(pathResolver) { snapshot.valueAtPath(path.take(index)) } is JSONArrayValue) {
                        part.toIntOrNull()?.takeIf { it >= 0 && it.toString() == part }?.let { PathSegment.Index(it, rawTarget) }
                            ?: throw operationFailure(operation, update, "array path segment '$part' is not an index")
                    } else {
                        PathSegment.Key(part, rawTarget)
                    }
                }
            // The update and the finalize step both unwrap to exceptions. Either failure is
            // wrapped with the target in the message.
            current =
                runCatching {
                    ValueOperator.from(snapshot).update(segments, replacement).unwrapOrContractException()
                        .finalize()
                        .unwrapOrContractException()
                }.getOrElse { throw operationFailure(operation, update, "could not update target path", it) }
        }
        return current
    }

    /**
     * Builds the exception message from the operation name and the raw target. "missing target" is
     * used when the target is absent.
     */
    private fun operationFailure(
        operation: ResolvedResourceOperation,
        update: ResourceUpdate,
        message: String,
        cause: Throwable? = null,
    ): IllegalStateException =
        IllegalStateException(
            "Stateful update for operation " +
                "'${operation.identity.operationId}' failed at " +
                "'${update.target ?: "missing target"}': $message",
            cause,
        )

    /**
     * Bundles everything one snapshot update needs so it can be passed from the store's transform
     * lambda in a single value.
     */
    private data class ResourceSnapshotUpdateInput(
        val feature: Feature,
        val operations: List<ResolvedResourceOperation>,
        val resource: StoredResource,
        val requestBody: JSONObjectValue,
        val identity: ResourceMapper.ResourceIdentity,
        val responsePattern: Pattern?,
        val scenario: Scenario,
        val replaceRequestManagedFields: Boolean,
        val nonPatchableFields: Set<String>,
        val mappings: List<ResourceUpdate>,
        val request: HttpRequest,
        val operation: ResolvedResourceOperation,
    )

    /**
     * The new full snapshot, plus the request fields and the request paths that the merge ignored
     * or dropped.
     */
    private data class ResourceSnapshotUpdate(
        val snapshot: Value,
        val ignoredFields: Set<String>,
        val omittedRequestPaths: Set<List<String>>,
    )

    /**
     * Returns null when the snapshot, the resource path, the resource object, the create pattern
     * or the reinsertion cannot be found. It throws when the configured updates leave something
     * other than a JSON object.
     */
    private fun computeSnapshotUpdate(input: ResourceSnapshotUpdateInput): ResourceSnapshotUpdate? {
        val snapshot = input.resource.responseSnapshot as? JSONObjectValue ?: return null
        // Despite its name, this value is the path inside the snapshot to the object that holds
        // the resource's fields.
        val omittedPaths = resolveOmittedPaths(input.resource, input.identity) ?: return null
        val snapshotObject = with(pathResolver) { snapshot.valueAtPath(omittedPaths) } as? JSONObjectValue ?: return null
        val resolver = input.scenario.resolver
        val createPattern =
            findResponsePattern(input.feature, input.operations, omittedPaths) ?: return null
        // The success-response scope is optional. It needs a best path for the resource within the
        // response pattern and a pattern that resolves at that path.
        val snapshotPattern =
            input.responsePattern?.let {
                val path =
                    pathResolver.findBestPath(
                        it,
                        resolver,
                        input.identity,
                        pathResolver.buildResponseBody(input.resource, input.identity),
                        omittedPaths,
                    ) ?: return@let null
                with(pathResolver) { it.resolvePatternPath(path, resolver) }?.let { pattern -> PatternScope(pattern, resolver) }
            }
        val ignored = mutableSetOf<String>()
        val omitted = mutableSetOf<List<String>>()
        // The merge is guided by three scopes. The create-response scope takes precedence over the
        // success-response scope, which takes precedence over the request-body scope.
        val updated =
            mergeObjects(
                snapshotObject,
                input.requestBody,
                createPattern,
                snapshotPattern,
                PatternScope(input.scenario.httpRequestPattern.body, resolver),
                ignored,
                omitted,
                input.replaceRequestManagedFields,
                input.identity.idFieldName,
                input.nonPatchableFields,
            )
        val transformed =
            applyOperations(updated, input.mappings, input.request, input.operation) as? JSONObjectValue
                ?: throw IllegalStateException(
                    "Stateful update for operation " +
                        "'${input.operation.identity.operationId}' must leave the resource as a JSON object",
                )
        // The transformed object is written back at the same path, so the rest of the snapshot
        // stays as it was.
        val snapshotUpdate =
            with(pathResolver) { snapshot.insertAtPath(omittedPaths, transformed) }
                ?: return null
        return ResourceSnapshotUpdate(snapshotUpdate, ignored, omitted)
    }

    /**
     * Rebuilds the response body from the stored resource by reconciling candidate values against
     * the success pattern. It returns the response unchanged when there is no success pattern or
     * resolver, and reports a mapping failure when no identity or root path is found.
     */
    private fun mapResponseBody(
        feature: Feature,
        operation: ResolvedResourceOperation,
        operations: List<ResolvedResourceOperation>,
        resource: StoredResource,
        extra: List<Value>,
        response: HttpResponse,
        details: ResponseDetails,
    ): HttpResponse {
        val successResponse = details.successResponse ?: return response
        val pattern = successResponse.responseBodyPattern ?: return response
        val resolver = successResponse.resolver ?: return response
        val identity = pathResolver.findResourceIdentity(operations, operation) ?: return pathResolver.readMappingFailure(response, feature, operation)
        val snapshot = pathResolver.buildResponseBody(resource, identity)
        val omittedPaths = resolveOmittedPaths(resource, identity)
        val rootPath = pathResolver.findBestPath(pattern, resolver, identity, snapshot, omittedPaths) ?: return pathResolver.readMappingFailure(response, feature, operation)
        // A value generated from the pattern acts as the fallback when reconcileValue finds
        // nothing better. The candidates are, in order, the snapshot body, the extra values, and
        // the built response value.
        val fallback = pattern.generate(resolver.copy(jsonObjectResolver = JSONObjectResolver(true)))
        return pathResolver.reconcileValue(
            pattern,
            fallback,
            listOf(snapshot) + extra + pathResolver.buildResponseValue(resource, identity),
            resource.id,
            identity.idFieldName,
            rootPath,
            resolver,
            valuesByKey = mutableMapOf(),
            preserveRequestLeaf = true,
        )?.let { response.copy(body = it) } ?: pathResolver.readMappingFailure(response, feature, operation)
    }

    /**
     * Prefers the create response pointer when it leads to an object in the snapshot. Otherwise it
     * picks a path with bestCandidatePath, guided by the original create request, narrowed by the
     * create request pointer when that pointer leads to an object.
     */
    private fun resolveOmittedPaths(
        resource: StoredResource,
        identity: ResourceMapper.ResourceIdentity,
    ): List<String>? {
        val snapshot = resource.responseSnapshot as? JSONObjectValue ?: return null
        if (identity.createResponseResourcePointer?.let { with(pathResolver) { snapshot.valueAtPath(it) } } is JSONObjectValue) {
            return identity.createResponseResourcePointer
        }

        val originalRequest = resource.originalCreateRequest as? JSONObjectValue
        val resolvedRequest =
            when {
                identity.createRequestResourcePointer != null && originalRequest != null ->
                    with(pathResolver) { originalRequest.valueAtPath(identity.createRequestResourcePointer) } as? JSONObjectValue
                        ?: originalRequest
                else -> originalRequest
            }

        return with(pathResolver) { snapshot.bestCandidatePath(identity.idFieldName, resolvedRequest) }
    }

    /**
     * Uses the first CREATE operation and the first 2xx scenario whose operation key matches it.
     * It returns null if either is missing or if the path does not resolve in that response body
     * pattern.
     */
    private fun findResponsePattern(
        feature: Feature,
        operations: List<ResolvedResourceOperation>,
        path: List<String>,
    ): PatternScope? {
        val createOperation = operations.firstOrNull { it.properties.action == CrudOperation.CREATE } ?: return null
        val scenario =
            feature.scenarios.firstOrNull {
                it.status in 200..299 &&
                    StatefulResourceResolver.toOperationKey(it) == createOperation.identity
            }
                ?: return null
        return with(pathResolver) { scenario.httpResponsePattern.body
            .resolvePatternPath(path, scenario.resolver) }
            ?.let { PatternScope(it, scenario.resolver) }
    }

    /**
     * Builds a new map and never changes the snapshot in place. Fields that cannot be merged are
     * added to ignored, and fields dropped by replacement are added to omitted as full paths.
     */
    private fun mergeObjects(
        snapshot: JSONObjectValue,
        request: JSONObjectValue,
        createScope: PatternScope?,
        snapshotScope: PatternScope?,
        requestScope: PatternScope?,
        ignored: MutableSet<String>,
        omitted: MutableSet<List<String>>,
        replaceManagedFields: Boolean,
        identifierField: String? = null,
        nonPatchableFields: Set<String> = emptySet(),
        currentPath: List<String> = emptyList(),
    ): JSONObjectValue {
        val merged = snapshot.jsonObject.toMutableMap()
        // A full replacement drops request-managed fields that the request leaves out
        if (replaceManagedFields) {
            requestScope
                ?.fieldNames()
                .orEmpty()
                .filter { it != identifierField && it !in request.jsonObject }
                .forEach {
                    merged.remove(it)
                    omitted += currentPath + it
                }
        }

        // The identifier field and top-level non-patchable fields are skipped silently and not
        // reported as ignored.
        request.jsonObject.forEach { (key, value) ->
            if (key == identifierField || key in nonPatchableFields) return@forEach
            val previous = merged[key]
            val nestedCreate = createScope?.childScope(key)
            val nestedSnapshot = snapshotScope?.childScope(key)
            val nestedRequest = requestScope?.childScope(key)
            // A request field that the request-body pattern does not declare is always ignored,
            // even when the stored resource has it.
            if (nestedRequest == null) {
                ignored += key
                return@forEach
            }
            val declaredScope = nestedCreate ?: nestedSnapshot ?: nestedRequest
            when {
                // A new key is added only when its value matches the highest-precedence declared
                // pattern.
                previous == null && declaredScope.matches(value) ->
                    merged[key] = value
                // Nested objects are merged recursively. Non-patchable fields apply only at the
                // top level, so the recursive call passes an empty set.
                previous is JSONObjectValue && value is JSONObjectValue ->
                    merged[key] =
                        mergeObjects(
                            previous,
                            value,
                            nestedCreate,
                            nestedSnapshot,
                            nestedRequest,
                            ignored,
                            omitted,
                            replaceManagedFields,
                            nonPatchableFields = emptySet(),
                            currentPath = currentPath + key,
                        )
                // Replacing an existing value needs both shape compatibility and a pattern match.
                // For example, an existing number 3 replaced by the string "x" fails the class
                // check and is ignored.
                previous != null &&
                    isCompatibleValue(previous, value) &&
                    declaredScope.matches(value) ->
                    merged[key] = value
                else -> ignored += key
            }
        }

        return JSONObjectValue(merged)
    }

    /**
     * Objects are compatible when every shared key is compatible, and new keys are always allowed.
     * An empty old array accepts anything. For example, old [1] accepts new [2, 3] but not ["a"].
     * All other values must have the same runtime class.
     */
    private fun isCompatibleValue(
        old: Value,
        new: Value,
    ): Boolean =
        when {
            old is JSONObjectValue && new is JSONObjectValue ->
                new.jsonObject.all { (key, value) ->
                    val previous = old.jsonObject[key]
                    previous == null || isCompatibleValue(previous, value)
                }
            old is JSONArrayValue && new is JSONArrayValue ->
                old.list.isEmpty() || new.list.all { value -> old.list.any { isCompatibleValue(it, value) } }
            else -> old.javaClass == new.javaClass
        }

    /**
     * Object-like patterns are checked structurally: every required key must be present, and every
     * key in the value must be declared, optional or not. Lists check each element, and fixed
     * arrays also need matching length and position. Anything else falls back to the pattern's own
     * matches.
     */
    private fun matchesPattern(
        pattern: Pattern,
        value: Value,
        resolver: Resolver,
    ): Boolean {
        val resolved = resolver.withCyclePrevention(pattern) { resolvedHop(pattern, it) }
        val objectPattern =
            (resolved as? PossibleJsonObjectPatternContainer)?.jsonObjectPattern(resolver)
        if (objectPattern != null) {
            val obj = value as? JSONObjectValue ?: return false
            // A key is required when removing optionality leaves it unchanged. A required key that
            // is absent fails the match at once.
            if (objectPattern.pattern.keys.any { it.withoutOptionality() == it && it !in obj.jsonObject }) {
                return false
            }
            return obj.jsonObject.all { (key, child) ->
                objectPattern.pattern[key]?.let { matchesPattern(it, child, resolver) }
                    ?: objectPattern.pattern["$key?"]?.let { matchesPattern(it, child, resolver) }
                    ?: false
            }
        }
        if (resolved is ListPattern) {
            return (value as? JSONArrayValue)?.list?.all { matchesPattern(resolved.pattern, it, resolver) } ?: false
        }
        if (resolved is JSONArrayPattern) {
            val items = (value as? JSONArrayValue)?.list ?: return false
            return items.size == resolved.pattern.size &&
                resolved.pattern.zip(items).all { (itemPattern, item) -> matchesPattern(itemPattern, item, resolver) }
        }
        return resolved.matches(value, resolver).isSuccess()
    }

    /**
     * Looks up the key in its plain form first and then in its "key?" form. Null means the pattern
     * has no such child or is not object-like.
     */
    private fun findChildPattern(
        pattern: Pattern,
        key: String,
        resolver: Resolver,
    ): Pattern? {
        val objectPattern =
            resolver
                .withCyclePrevention(pattern) { resolvedHop(pattern, it) }
                ?.let { it as? PossibleJsonObjectPatternContainer }
                ?.jsonObjectPattern(resolver)
        return objectPattern?.pattern?.get(key) ?: objectPattern?.pattern?.get("$key?")
    }

    /**
     * Reports a runtime diagnostic tied to the operation's identifier config location, spec path,
     * resource and operation name. It returns the given response untouched so callers can return
     * the result directly. The category defaults to MAPPING.
     */
    private fun recordFailure(
        response: HttpResponse,
        code: String,
        message: String,
        feature: Feature,
        operation: ResolvedResourceOperation,
        category: DiagnosticCategory = DiagnosticCategory.MAPPING,
    ): HttpResponse {
        failureReporter.record(
            StatefulMockDiagnostic(
                phase = DiagnosticPhase.RUNTIME,
                category = category,
                diagnosticCode = code,
                message = message,
                location = operation.identifierConfigLocation,
                specificationIdentity = feature.path,
                resourceName = operation.resourceName,
                operationId = operation.identity.operationId,
            ),
        )
        return response
    }
}
