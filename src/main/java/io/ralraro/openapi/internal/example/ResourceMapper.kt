/*
 * Orders candidate resources and their locations through chains of comparators. A base comparator
 * sets the first key, and each "Then" wrapper is built around another comparator and checks its
 * own key only when the wrapped one returns 0. So building from the inside out sets the priority,
 * from most to least important. Every comparator casts its arguments with `as`, so the chain must
 * only be given values of the class that comparator expects.
 */
/*
 * Builds and reshapes the JSON bodies that a stateful mock returns for a stored resource, using
 * the resource's CRUD operations and the response patterns of the contract. findResourceIdentity
 * works out the identifier field name and where the resource object sits inside the create request
 * and the create response. buildResponseBody uses that identity to merge the stored response
 * snapshot with the pruned create request, and it always stamps the stored id last.
 * applyResourceMapping prunes a response to the attribute selection at a location chosen by
 * findBestPath, and reconcileValue walks a pattern recursively to shape a value from request data.
 * The only state is the reporter, which receives runtime diagnostics.
 */
package io.ralraro.openapi.internal.example

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.internal.stateful.CrudOperation
import io.ralraro.openapi.internal.stateful.DiagnosticCategory
import io.ralraro.openapi.internal.stateful.DiagnosticCollector
import io.ralraro.openapi.internal.stateful.DiagnosticPhase
import io.ralraro.openapi.internal.stateful.LinkExpression
import io.ralraro.openapi.internal.stateful.ResolvedResourceOperation
import io.ralraro.openapi.internal.stateful.StatefulMockDiagnostic
import io.ralraro.openapi.internal.stateful.StoredResource
import io.ralraro.stub.ResponseDetails

/**
 * Keeps no state between calls apart from the reporter, so each public method can be called on its
 * own in any order.
 */
class ResourceMapper(private val reporter: DiagnosticCollector) {
    /**
     * Returns null when no identifier field can be determined; otherwise the stored resource is
     * rendered through buildResponseBody.
     */
    fun extractResourceObject(
        storedResource: StoredResource,
        resources: List<ResolvedResourceOperation>,
        operation: ResolvedResourceOperation,
    ): JSONObjectValue? {
        val identity = findResourceIdentity(resources, operation) ?: return null
        return buildResponseBody(storedResource, identity)
    }

    /**
     * Each guard below returns the response unchanged, so pruning happens only when the scenario
     * defines an attribute selection key, the request actually sends it, a success body pattern
     * exists, an identity resolves, the body is a JSON object and some object in the pattern
     * shares a key with the body.
     */
    fun applyResourceMapping(
        response: HttpResponse,
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
        resources: List<ResolvedResourceOperation>,
        details: ResponseDetails,
    ): HttpResponse {
        val queryAttribute = scenario.attributeSelectionPattern.queryParamKey
        if (queryAttribute.isBlank()) return response
        if (!request.queryParams.containsKey(queryAttribute)) return response
        val responsePattern = details.successResponse?.responseBodyPattern ?: return response
        // Prefers the resolver of the success response so that references in its body pattern
        // resolve; otherwise the scenario's resolver is used.
        val resolver = details.successResponse?.resolver ?: scenario.resolver
        val identity = findResourceIdentity(resources, operation) ?: return response
        val body = response.body as? JSONObjectValue ?: return response
        // The response body itself serves as the reference for key matching, so the chosen
        // location is an object in the pattern whose fields overlap the body's top-level keys.
        val path = findBestPath(responsePattern, resolver, identity, body) ?: return response
        val allowed = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        return response.copy(body = pruneUnexpectedKeys(body, allowed, path, identity.idFieldName))
    }

    // Works out the identifier field of the resource and where the resource sits in the create request and response.
    fun findResourceIdentity(
        resources: List<ResolvedResourceOperation>,
        operation: ResolvedResourceOperation,
    ): ResourceIdentity? {
        // Chooses the identifier expression in this order: the CREATE operation's expression if it
        // is not None, then the first non-None expression of any resource operation, then the
        // given operation's own expression, which may still be None or null.
        val createOperation = resources.firstOrNull { it.properties.action == CrudOperation.CREATE }
        val createExpression = createOperation?.identifierExpression?.takeIf { it != LinkExpression.None }
        val identifierExpression = createExpression
            ?: resources.firstNotNullOfOrNull { it.identifierExpression?.takeIf { expression -> expression != LinkExpression.None } }
            ?: operation.identifierExpression
        // A READ operation's expression is kept as a fallback source for the field name, for cases
        // where the main expression has no leaf name, such as a request header.
        val readExpression = resources.firstOrNull {
            it.properties.action == CrudOperation.READ &&
                it.identifierExpression != null &&
                it.identifierExpression != LinkExpression.None
        }?.identifierExpression
        // The operation that carries response identifier configuration is searched first among the
        // create operation and the given one, then among READ operations with a non-None
        // expression.
        val identifierConfigOperation =
            listOfNotNull(createOperation, operation).firstOrNull { it.responseIdentifierFieldName != null || it.responseIdentifierFieldIsAmbiguous }
                ?: resources.firstOrNull {
                    it.properties.action == CrudOperation.READ && it.identifierExpression != LinkExpression.None &&
                        (it.responseIdentifierFieldName != null || it.responseIdentifierFieldIsAmbiguous)
                }

        // An ambiguous response identifier field can only be settled by a response body pointer,
        // so any other expression yields no identity.
        if (identifierConfigOperation?.responseIdentifierFieldIsAmbiguous == true && identifierExpression !is LinkExpression.ResponseBody) {
            return null
        }

        // Response body expressions are used as they are; other expressions are used only if they
        // name a field, else the READ expression, else the original expression.
        val identifierSource = when (identifierExpression) {
            is LinkExpression.ResponseBody -> identifierExpression
            else -> identifierExpression?.takeIf { it.pointerLeafName() != null } ?: readExpression ?: identifierExpression
        }
        // Dropping the last segment turns an identifier pointer into the pointer of its enclosing
        // object; for example, response path ["data","id"] gives pointer ["data"] and leaf "id".
        val createResponsePointer = (identifierExpression as? LinkExpression.ResponseBody)?.pointer?.dropLast(1)
        val createRequestPointer = (identifierExpression as? LinkExpression.RequestBody)?.pointer?.dropLast(1)
        // The field name comes from the first that is present: the create operation's configured
        // name, the leaf of a response body pointer, the configured name of the config operation,
        // then the leaf of the identifier source; with none of them there is no identity.
        val idFieldName = createOperation?.responseIdentifierFieldName
            ?: (identifierExpression as? LinkExpression.ResponseBody)?.pointerLeafName()
            ?: identifierConfigOperation?.responseIdentifierFieldName
            ?: identifierSource?.pointerLeafName()
            ?: return null
        return ResourceIdentity(idFieldName, createResponsePointer, createRequestPointer)
    }

    /**
     * Gives the field name that an expression points at: the parameter name for path and query
     * values, the last pointer segment for body values, and null for headers and None.
     */
    private fun LinkExpression.pointerLeafName(): String? = when (this) {
        is LinkExpression.RequestPath -> name
        is LinkExpression.RequestQuery -> name
        is LinkExpression.RequestHeader -> null
        is LinkExpression.RequestBody -> pointer.lastOrNull()
        is LinkExpression.ResponseBody -> pointer.lastOrNull()
        LinkExpression.None -> null
    }

    /**
     * Example: a response snapshot {"data":{"id":1,"name":"a"}} with pointer ["data"] and a
     * request {"name":"b","size":2} gives base {"id":1,"name":"a"}. The merge keeps the base's
     * values on conflict, giving {"name":"a","size":2,"id":1}, and then id is replaced with the
     * stored id.
     */
    fun buildResponseBody(storedResource: StoredResource, identity: ResourceIdentity): JSONObjectValue {
        val responseSnapshot = storedResource.responseSnapshot as? JSONObjectValue
        val requestSnapshot = buildResponseValue(storedResource, identity) as? JSONObjectValue
        val responseCandidate = identity.createResponseResourcePointer
            ?.let { path -> responseSnapshot?.valueAtPath(path) as? JSONObjectValue }
        val requestCandidate = identity.createRequestResourcePointer
            ?.let { path -> requestSnapshot?.valueAtPath(path) as? JSONObjectValue }
        // Without a request pointer, or when the pointer does not reach an object, the whole
        // pruned request stands in as the resource data.
        val bestRequestCandidate = requestCandidate ?: requestSnapshot
        // The base object is the snapshot object at the response pointer, else the best matching
        // nested object in the snapshot, else the request data, else an empty object.
        val base = responseCandidate
            ?: responseSnapshot?.bestCandidateValue(identity.idFieldName, bestRequestCandidate)
            ?: bestRequestCandidate
            ?: JSONObjectValue()
        val merged = base.mergeObjects(bestRequestCandidate)
        // The stored id is written last, so it overrides any id value taken from the snapshot or
        // the request.
        return merged.copy(merged.jsonObject + (identity.idFieldName to storedResource.id))
    }

    /**
     * Request bodies that are not objects are returned as they are, without pruning.
     */
    fun buildResponseValue(storedResource: StoredResource, identity: ResourceIdentity): Value {
        val originalRequest = storedResource.originalCreateRequest as? JSONObjectValue ?: return storedResource.originalCreateRequest
        val responsePrefix = identity.createRequestResourcePointer.orEmpty()
        // Omitted paths are relative to the resource object, so the request pointer is prefixed;
        // pointer ["item"] with omitted ["secret"] removes ["item","secret"].
        val omittedPaths = storedResource.omittedRequestPaths.map { responsePrefix + it }.toSet()
        return originalRequest.pruneByPaths(omittedPaths)
    }

    /**
     * Example: {"a":{"b":1,"c":2}} pruned by [["a","b"]] gives {"a":{"c":2}}, while [["a"]]
     * removes "a" entirely.
     */
    private fun JSONObjectValue.pruneByPaths(paths: Set<List<String>>): JSONObjectValue {
        if (paths.isEmpty()) return this
        val nestedPaths = paths
            .asSequence()
            .filter { it.isNotEmpty() }
            .groupBy { it.first() }
        val updated = jsonObject.toMutableMap()
        nestedPaths.forEach { (fieldName, relativePaths) ->
            if (relativePaths.any { it.size == 1 }) {
                updated.remove(fieldName)
            } else {
                // Only object children are descended, so a path that runs through an array or a
                // scalar removes nothing.
                val childObject = updated[fieldName] as? JSONObjectValue ?: return@forEach
                updated[fieldName] = childObject.pruneByPaths(relativePaths.map { it.drop(1) }.toSet())
            }
        }
        return JSONObjectValue(updated)
    }

    private fun JSONObjectValue.bestCandidateValue(identifier: String, fallback: JSONObjectValue?): JSONObjectValue? {
        return bestCandidate(identifier, fallback)?.value
    }

    fun JSONObjectValue.bestCandidatePath(identifier: String, fallback: JSONObjectValue?): List<String>? {
        return bestCandidate(identifier, fallback)?.path
    }

    /**
     * Fallback keys count as preferred fields. Objects that have neither the identifier nor any
     * preferred key are never chosen. Among the rest the max prefers the identifier, then more
     * preferred keys, then a smaller depth, then fewer scalar fields.
     */
    private fun JSONObjectValue.bestCandidate(identifier: String, fallback: JSONObjectValue?): ResourceDataCandidate? {
        val preferredFields = fallback?.jsonObject?.keys.orEmpty()
        val candidates = mutableListOf<ResourceDataCandidate>()
        candidates.collectCandidates(identifier, preferredFields, this, emptyList(), 0)
        return candidates
            .filter { it.containsIdentifier || it.matchingRequestFields > 0 }
            .maxWithOrNull(
                compareBy<ResourceDataCandidate> { if (it.containsIdentifier) 1 else 0 }
                    .thenBy { it.matchingRequestFields }
                    .thenByDescending { it.depth }
                    .thenByDescending { it.scalarFieldCount },
            )
    }

    /**
     * Array segments must be canonical in-range indices, so "01", "-1" or an index past the end
     * gives null, as does any missing key or a scalar in the middle of the path.
     */
    fun Value.valueAtPath(path: List<String>): Value? {
        return path.fold(this as Value?) { current, key ->
            when (current) {
                is JSONObjectValue -> current.jsonObject[key]
                is JSONArrayValue -> key.toIntOrNull()
                    ?.takeIf { it in current.list.indices && it.toString() == key }
                    ?.let(current.list::get)
                else -> null
            }
        }
    }

    /**
     * The receiver's values win over the fallback's values, nested objects present on both sides
     * are merged recursively in the same way, and arrays or scalars are replaced whole.
     */
    private fun JSONObjectValue.mergeObjects(fallback: JSONObjectValue?): JSONObjectValue {
        if (fallback == null) return this
        val merged = fallback.jsonObject.toMutableMap()
        jsonObject.forEach { (field, value) ->
            val existing = merged[field]
            merged[field] = if (value is JSONObjectValue && existing is JSONObjectValue) {
                value.mergeObjects(existing)
            } else {
                value
            }
        }
        return JSONObjectValue(merged)
    }

    /**
     * Resolves one hop per segment under cycle prevention. A list pattern accepts any numeric
     * segment and gives its element pattern, a fixed array pattern takes the indexed element or
     * else its only element, and object fields are found under the plain or the "?"-suffixed key.
     * Any other pattern gives null.
     */
    fun Pattern.resolvePatternPath(path: List<String>, resolver: Resolver): Pattern? {
        return path.fold(this as Pattern?) { current, segment ->
            current?.let {
                when (val resolved = resolver.withCyclePrevention(it) { resolver -> it.resolvedHop(resolver) }) {
                    is ListPattern -> segment.toIntOrNull()?.let { resolved.pattern }
                    is JSONArrayPattern -> segment.toIntOrNull()?.let { resolved.pattern.getOrNull(it) ?: resolved.pattern.singleOrNull() }
                    is PossibleJsonObjectPatternContainer -> resolved.jsonObjectPattern(resolver)?.pattern?.let { fields ->
                        fields[segment] ?: fields[segment + "?"]
                    }
                    else -> null
                }
            }
        }
    }

    /**
     * Returns the pattern path of the maximal location under the comparator below, or null when no
     * object in the pattern shares a key with the body.
     */
    fun findBestPath(
        pattern: Pattern,
        resolver: Resolver,
        identity: ResourceIdentity,
        requestBody: JSONObjectValue,
        requestBodyResponsePath: List<String>? = null,
    ): List<String>? {
        val candidates = mutableListOf<ResourceObjectLocation>()
        collectObjectLocations(resolver, requestBody, candidates, identity, pattern, emptyList())
        return candidates
            .maxWithOrNull(
                compareBy<ResourceObjectLocation> { it.containsIdentifier }
                    .thenBy { it.matchesRequestBodyResponsePath(requestBodyResponsePath) }
                    .thenBy { it.matchingFields }
                    .thenBy { it.depth },
            )?.path
    }

    /**
     * Example: an object with fields id, name and size, and a body holding name and size, scores
     * 2*2+1=5. A container path that does not resolve to an object scores 0.
     */
    fun scorePattern(
        pattern: Pattern,
        container: List<String>,
        resolver: Resolver,
        identity: ResourceIdentity,
        requestBody: JSONObjectValue,
    ): Int {
        val resolved = pattern.resolvePatternPath(container, resolver) ?: return 0
        val objectPattern = resolved.resolveJsonObjectPattern(resolver) ?: return 0
        val fields = objectPattern.pattern.keys.map { it.withoutOptionality() }
        val matchingFields = fields.count { it in requestBody.jsonObject }
        val identifierBoost = if (fields.contains(identity.idFieldName)) 1 else 0
        return matchingFields * 2 + identifierBoost
    }

    // Shapes the value to the pattern, taking values from the request inside the container path and setting the identifier field to idValue.
    fun reconcileValue(
        pattern: Pattern,
        value: Value,
        requestValues: List<Value>,
        idValue: Value,
        idFieldName: String,
        containerPath: List<String>,
        resolver: Resolver,
        currentPath: List<String> = emptyList(),
        valuesByKey: MutableMap<String, Value>,
        preserveRequestLeaf: Boolean = false,
    ): Value? {
        // One hop resolves references, while cycle prevention stops recursive schemas from
        // resolving without end.
        val resolved = resolver.withCyclePrevention(pattern) { pattern.resolvedHop(it) }
        val objectPattern = (resolved as? PossibleJsonObjectPatternContainer)?.jsonObjectPattern(resolver)
        // Request values are consulted only at or below containerPath; elsewhere the existing or
        // generated value is kept.
        val inContainer = currentPath.startsWithPath(containerPath)
        if (objectPattern != null) {
            // An object pattern with a value that is not an object fails with null, and callers
            // then keep their own fallback value.
            val actual = value as? JSONObjectValue ?: return null
            // When this object declares the identifier field, sources that contain that field are
            // moved to the front, so the first source is the one that looks like the resource
            // itself.
            val sourceValues = if (idFieldName in objectPattern.pattern.keys.map { it.withoutOptionality() }) {
                requestValues.sortedByDescending { it is JSONObjectValue && idFieldName in it.jsonObject }
            } else {
                requestValues
            }
            // The map starts from all actual fields, so keys outside the pattern survive; a child
            // that fails to reconcile keeps its actual value, or stays absent if there was none.
            val built = buildMap {
                putAll(actual.jsonObject)
                objectPattern.pattern.forEach { (key, child) ->
                    val normalizedKey = key.withoutOptionality()
                    val isIdField = normalizedKey == idFieldName
                    // If idValue does not match the identifier field's pattern, the whole object
                    // is rejected.
                    if (isIdField && !child.matches(idValue, resolver).isSuccess) return null
                    // Only the first source is read directly. With preserveRequestLeaf, a scalar
                    // must match the child pattern, while objects and arrays always pass so that
                    // recursion can shape them.
                    val candidate = if (inContainer) {
                        (sourceValues.firstOrNull() as? JSONObjectValue)
                            ?.jsonObject
                            ?.get(normalizedKey)
                            ?.takeIf { !preserveRequestLeaf || it is JSONObjectValue || it is JSONArrayValue || child.matches(it, resolver).isSuccess }
                    } else {
                        null
                    }
                    val candidateObject = candidate as? JSONObjectValue
                    // For a child that resolves to a non-object AnyPattern, such as a choice of
                    // shapes, a matching request object is taken whole instead of being reconciled
                    // field by field.
                    val nestedObjectCandidate = candidateObject?.takeIf {
                        val resolvedChild = resolver.withCyclePrevention(child) { resolver -> child.resolvedHop(resolver) }
                        resolvedChild is AnyPattern && resolvedChild.jsonObjectPattern(resolver) == null && resolver.matchesPattern(resolvedChild, it).isSuccess
                    }
                    if (nestedObjectCandidate != null) {
                        put(normalizedKey, nestedObjectCandidate)
                        return@forEach
                    }
                    // The identifier field always receives idValue; other fields take the direct
                    // candidate, or else a search across all sources by key.
                    val preferredValue = if (isIdField) {
                        idValue
                    } else {
                        candidate ?: if (inContainer) {
                            findValueForKey(normalizedKey, sourceValues, child, resolver, valuesByKey)
                        } else {
                            null
                        }
                    }
                    // A preferred value is put in front of the sources so that the scalar branch
                    // of the recursive call picks it up; an indirect value that fails the child
                    // pattern is left out.
                    val nextValues = preferredValue?.let {
                        if (candidate != null || child.matches(it, resolver).isSuccess) listOf(it) + sourceValues else sourceValues
                    } ?: sourceValues
                    reconcileValue(child, actual.jsonObject[normalizedKey] ?: child.generate(resolver), nextValues, idValue, idFieldName, containerPath, resolver, currentPath + normalizedKey, valuesByKey, preserveRequestLeaf)?.let {
                        put(normalizedKey, it)
                    }
                }
            }
            return JSONObjectValue(built)
        } else if (resolved is ListPattern) {
            // Inside the container, a request array sets the item count. Each item is rebuilt from
            // a freshly generated element with that item as its only source and a new key cache,
            // so values do not leak between items. An item that fails reconciliation is used as
            // sent.
            val actual = value as? JSONArrayValue ?: return value
            val matchingArray = if (inContainer) {
                requestValues.filterIsInstance<JSONArrayValue>().firstOrNull()
            } else {
                null
            }
            return JSONArrayValue(
                (matchingArray ?: actual).list.map { requestItem ->
                    reconcileValue(
                        resolved.pattern,
                        resolved.pattern.generate(resolver),
                        if (inContainer) listOf(requestItem) else emptyList(),
                        idValue,
                        idFieldName,
                        containerPath,
                        resolver,
                        currentPath,
                        mutableMapOf(),
                        preserveRequestLeaf,
                    ) ?: requestItem
                },
            )
        } else if (resolved is JSONArrayPattern) {
            val actual = value as? JSONArrayValue ?: return value
            // Tuple arrays must have exactly the pattern's length; otherwise the value is returned
            // untouched, and a request array of another length is ignored.
            if (actual.list.size != resolved.pattern.size) return value
            val matchingArray = if (inContainer) {
                requestValues.filterIsInstance<JSONArrayValue>().firstOrNull()?.takeIf { it.list.size == resolved.pattern.size }
            } else {
                null
            }
            return JSONArrayValue(
                resolved.pattern.mapIndexed { index, child ->
                    val requestItem = matchingArray?.list?.get(index)
                    val actualItem = actual.list[index]
                    val nextValues = requestItem?.let { listOf(it) } ?: emptyList()
                    reconcileValue(child, actualItem, nextValues, idValue, idFieldName, containerPath, resolver, currentPath, mutableMapOf(), preserveRequestLeaf) ?: actualItem
                },
            )
        }
        // A scalar leaf named like the identifier field receives idValue even outside the
        // container.
        if (currentPath.lastOrNull() == idFieldName) return idValue
        return if (inContainer) {
            // Inside the container, the first scalar source replaces the value; object and array
            // sources are skipped.
            requestValues.firstOrNull { it !is JSONObjectValue && it !is JSONArrayValue } ?: value
        } else {
            value
        }
    }

    /**
     * Plain prefix test, so an empty path is a prefix of every path.
     */
    private fun List<String>.startsWithPath(path: List<String>): Boolean {
        return size >= path.size && take(path.size) == path
    }

    /**
     * A location counts as matching when it equals the given path or either path is a prefix of
     * the other; a null path never matches.
     */
    private fun ResourceObjectLocation.matchesRequestBodyResponsePath(path: List<String>?): Boolean {
        if (path == null) return false
        return this.path == path ||
            this.path.startsWithPath(path) ||
            path.startsWithPath(this.path)
    }

    /**
     * Returns a copy with inserted placed at path, inserted itself for an empty path, or null when
     * an intermediate key is missing, an index is not a canonical in-range index, or a scalar lies
     * on the way. Arrays are never extended.
     */
    fun Value.insertAtPath(path: List<String>, inserted: Value): Value? {
        return inserted.setNestedValue(this, path)
    }

    private fun Value.setNestedValue(target: Value, path: List<String>): Value? {
        val segment = path.firstOrNull() ?: return this
        val remainder = path.drop(1)
        return when (target) {
            is JSONObjectValue -> {
                if (remainder.isEmpty()) {
                    // The last segment adds or replaces the key on a copy of the target object.
                    target.copy(target.jsonObject + (segment to this))
                } else {
                    target.jsonObject[segment]
                        ?.let { setNestedValue(it, remainder) }
                        ?.let { target.copy(target.jsonObject + (segment to it)) }
                }
            }
            is JSONArrayValue -> {
                val index = segment.toIntOrNull()?.takeIf { it in target.list.indices && it.toString() == segment } ?: return null
                val itemValue = target.list.getOrNull(index) ?: return null
                val replacement = setNestedValue(itemValue, remainder) ?: return null
                target.copy(target.list.mapIndexed { listIndex, item -> if (listIndex == index) replacement else item })
            }
            else -> null
        }
    }

    fun pruneUnexpectedKeys(value: Value, allowedKeys: Set<String>, targetPath: List<String>, idFieldName: String): Value {
        return pruneRecursively(value, allowedKeys, targetPath, idFieldName, emptyList())
    }

    /**
     * Array elements are addressed by index strings, so a target path through an array has to name
     * the index for pruning to reach it.
     */
    private fun pruneRecursively(value: Value, allowedKeys: Set<String>, targetPath: List<String>, idFieldName: String, currentPath: List<String>): Value {
        // An empty allowed set means that no selection applies, so the value is left whole.
        if (allowedKeys.isEmpty()) return value
        if (currentPath == targetPath) return value.pruneKeys(allowedKeys, idFieldName)
        return when (value) {
            is JSONObjectValue -> value.copy(value.jsonObject.mapValues { (key, child) -> pruneRecursively(child, allowedKeys, targetPath, idFieldName, currentPath + key) })
            is JSONArrayValue -> value.copy(value.list.mapIndexed { index, child -> pruneRecursively(child, allowedKeys, targetPath, idFieldName, currentPath + index.toString()) })
            else -> value
        }
    }

    /**
     * An object that has neither the identifier field nor any allowed key is treated as a wrapper
     * and descended. Example: allowed {name} on {"page":{"name":"a","size":1}} gives
     * {"page":{"name":"a"}}.
     */
    private fun Value.pruneKeys(allowedKeys: Set<String>, idFieldName: String): Value {
        return when (this) {
            is JSONObjectValue -> {
                if (!jsonObject.containsKey(idFieldName) && jsonObject.keys.none { it in allowedKeys }) {
                    copy(jsonObject.mapValues { (_, value) -> value.pruneKeys(allowedKeys, idFieldName) })
                } else {
                    removeKeysNotPresentIn(allowedKeys)
                }
            }
            is JSONArrayValue -> copy(list.map { it.pruneKeys(allowedKeys, idFieldName) })
            else -> this
        }
    }

    /**
     * Reports a mapping diagnostic and hands back the given response unchanged, so the caller
     * still has a response to send.
     */
    fun readMappingFailure(
        response: HttpResponse,
        feature: Feature,
        operation: ResolvedResourceOperation,
    ): HttpResponse {
        return reportFailure(
            response = response,
            code = "read.response.mapping.failed",
            message = "Saved resource data could not be shaped to the read response contract",
            feature = feature,
            operation = operation,
            category = DiagnosticCategory.MAPPING,
        )
    }

    private fun reportFailure(
        response: HttpResponse,
        code: String,
        message: String,
        feature: Feature,
        operation: ResolvedResourceOperation,
        category: DiagnosticCategory,
    ): HttpResponse {
        // The feature's path is recorded as the container path of the diagnostic.
        emitReport(code, message, operation, category = category, containerPath = feature.path)
        return response
    }

    /**
     * Every diagnostic is tagged as runtime and points at the operation's identifier configuration
     * location, resource name and display name.
     */
    private fun emitReport(
        code: String,
        message: String,
        operation: ResolvedResourceOperation,
        category: DiagnosticCategory = DiagnosticCategory.MAPPING,
        containerPath: String? = null,
    ) {
        reporter.record(
            StatefulMockDiagnostic(
                phase = DiagnosticPhase.RUNTIME,
                category = category,
                diagnosticCode = code,
                message = message,
                location = operation.identifierConfigLocation,
                specificationIdentity = containerPath,
                resourceName = operation.resourceName,
                operationId = operation.identity.operationId,
            ),
        )
    }

    /**
     * The pointers lead to the object that holds the identifier within the create response or
     * create request, and they are null when the identifier does not come from that body.
     */
    data class ResourceIdentity(
        val idFieldName: String,
        val createResponseResourcePointer: List<String>?,
        val createRequestResourcePointer: List<String>?,
    )

    /**
     * Describes an object inside a response pattern by its path of field names; depth equals the
     * path length.
     */
    private data class ResourceObjectLocation(
        val path: List<String>,
        val containsIdentifier: Boolean,
        val matchingFields: Int,
        val depth: Int,
    )

    /**
     * Describes an object found inside a stored value, with the counts that bestCandidate ranks it
     * by.
     */
    private data class ResourceDataCandidate(
        val value: JSONObjectValue,
        val path: List<String>,
        val containsIdentifier: Boolean,
        val matchingRequestFields: Int,
        val scalarFieldCount: Int,
        val depth: Int,
    )

    /**
     * Pre-order walk that records the given object and every nested object, including objects
     * inside arrays under index segments. Arrays nested directly in arrays, and scalars, are not
     * descended.
     */
    private fun MutableList<ResourceDataCandidate>.collectCandidates(
        identifier: String,
        preferredFields: Set<String>,
        value: JSONObjectValue,
        path: List<String>,
        depth: Int,
    ) {
        add(
            ResourceDataCandidate(
                value = value,
                path = path,
                containsIdentifier = value.jsonObject.containsKey(identifier),
                matchingRequestFields = value.jsonObject.keys.count { it in preferredFields },
                scalarFieldCount = value.jsonObject.values.count { it !is JSONObjectValue && it !is JSONArrayValue },
                depth = depth,
            ),
        )
        value.jsonObject.forEach { (key, fieldValue) ->
            when (fieldValue) {
                is JSONObjectValue -> collectCandidates(identifier, preferredFields, fieldValue, path + key, depth + 1)
                is JSONArrayValue -> {
                    fieldValue.list.forEachIndexed { index, item ->
                        (item as? JSONObjectValue)?.let {
                            collectCandidates(identifier, preferredFields, it, path + key + index.toString(), depth + 1)
                        }
                    }
                }

                else -> Unit
            }
        }
    }

    /**
     * Walks only through object patterns, so objects inside array patterns are never visited. A
     * location is recorded only when at least one of its keys, with optional markers stripped,
     * appears in the request body.
     */
    private fun collectObjectLocations(
        resolver: Resolver,
        requestBody: JSONObjectValue,
        locations: MutableList<ResourceObjectLocation>,
        identity: ResourceIdentity,
        pattern: Pattern,
        path: List<String>,
    ) {
        val resolved = resolver.withCyclePrevention(pattern) { pattern.resolvedHop(it) }
        val objectPattern = (resolved as? PossibleJsonObjectPatternContainer)?.jsonObjectPattern(resolver) ?: return
        val keys = objectPattern.pattern.keys.map { it.withoutOptionality() }.toSet()
        val matchingFields = keys.count { it in requestBody.jsonObject }
        if (matchingFields > 0) {
            locations.add(
                ResourceObjectLocation(
                    path = path,
                    containsIdentifier = keys.contains(identity.idFieldName),
                    matchingFields = matchingFields,
                    depth = path.size,
                ),
            )
        }
        objectPattern.pattern.forEach { (key, child) ->
            collectObjectLocations(resolver, requestBody, locations, identity, child, path + key.withoutOptionality())
        }
    }

    /**
     * Collects every value stored under the given key at any depth, including inside arrays, in
     * depth-first order, with a match listed before matches nested within it.
     */
    private fun collectFieldValues(name: String, values: MutableList<Value>, value: Value) {
        when (value) {
            is JSONObjectValue -> {
                value.jsonObject.forEach { (key, fieldValue) ->
                    if (key == name) values.add(fieldValue)
                    collectFieldValues(name, values, fieldValue)
                }
            }
            is JSONArrayValue -> value.list.forEach { collectFieldValues(name, values, it) }
            else -> Unit
        }
    }

    /**
     * Only the values of the receiver are searched, so its own top-level keys are not matched
     * here; findValueForKey checks those directly first.
     */
    private fun JSONObjectValue.collectValuesByKey(name: String): List<Value> {
        return buildList {
            jsonObject.values.forEach { value -> collectFieldValues(name, this, value) }
        }
    }

    /**
     * A cached value for the key is reused when it matches the pattern; otherwise null is returned
     * without searching again. A null key returns the first source object that matches the pattern
     * as a whole. Otherwise each source is tried for a direct match and then a nested match, and
     * the first match is cached.
     */
    private fun findValueForKey(
        key: String?,
        requestValues: List<Value>,
        pattern: Pattern,
        resolver: Resolver,
        valuesByKey: MutableMap<String, Value>,
    ): Value? {
        if (key != null) {
            valuesByKey[key]?.let { return if (pattern.matches(it, resolver).isSuccess) it else null }
        }
        requestValues.filterIsInstance<JSONObjectValue>().forEach { requestObject ->
            if (key == null) {
                if (pattern.matches(requestObject, resolver).isSuccess) return requestObject
                return@forEach
            }
            val directMatch = requestObject.jsonObject[key]
            if (directMatch != null && pattern.matches(directMatch, resolver).isSuccess) {
                valuesByKey[key] = directMatch
                return directMatch
            }
            val nestedValue = requestObject.collectValuesByKey(key).firstOrNull { value -> pattern.matches(value, resolver).isSuccess }
            if (nestedValue != null) {
                valuesByKey[key] = nestedValue
                return nestedValue
            }
        }
        return null
    }

    /**
     * Resolves one hop and returns the object pattern behind it, or null when the pattern is not
     * an object container.
     */
    fun Pattern.resolveJsonObjectPattern(resolver: Resolver): JSONObjectPattern? {
        val resolved = resolver.withCyclePrevention(this) { this.resolvedHop(it) }
        return (resolved as? PossibleJsonObjectPatternContainer)?.jsonObjectPattern(resolver)
    }


    /**
     * First key of the candidate chain. `compareValues` on Booleans ranks false before true, so in
     * an ascending sort the candidates that contain the identifier come last.
     */
    class ContainsIdentifierComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            // An element of any other type throws ClassCastException here, even though the type
            // parameter T is not bounded.
            a as ResourceDataCandidate ; b as ResourceDataCandidate
            return compareValues(a.containsIdentifier, b.containsIdentifier)
        }
    }

    class ThenByMatchingRequestFieldsComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceDataCandidate ; b as ResourceDataCandidate
            // Tie-breaker on `matchingRequestFields`, with the natural ordering; a larger value
            // ranks higher.
            return compareValues(a.matchingRequestFields, b.matchingRequestFields)
        }
    }

    class ThenByScalarFieldCountComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceDataCandidate ; b as ResourceDataCandidate
            return compareValues(a.scalarFieldCount, b.scalarFieldCount)
        }
    }

    class ThenByDescendingDepthComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceDataCandidate ; b as ResourceDataCandidate
            // Negating the depths reverses the order. For depths 3 and 1 it compares -3 with -1,
            // which gives a negative result, so the deeper candidate sorts first.
            return compareValues(-a.depth, -b.depth)
        }
    }

    /**
     * First key of the location chain, ranking in the same Boolean way as
     * ContainsIdentifierComparator.
     */
    class LocationContainsIdentifierComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            a as ResourceObjectLocation ; b as ResourceObjectLocation
            return compareValues(a.containsIdentifier, b.containsIdentifier)
        }
    }

    class ThenMatchesListComparator<T>(
        private val comparator: Comparator<T>,
        private val path: List<String>
    ) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceObjectLocation ; b as ResourceObjectLocation
            // A location whose path equals the configured path gives true, so it ranks above a
            // location with a different path. If both paths match, or neither does, the result is
            // 0.
            return compareValues(a.path == path, b.path == path)
        }
    }

    class ThenByMatchingFieldsComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceObjectLocation ; b as ResourceObjectLocation
            return compareValues(a.matchingFields, b.matchingFields)
        }
    }

    class ThenByDescendingLocationDepthComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceObjectLocation ; b as ResourceObjectLocation
            // Negates the depths, as ThenByDescendingDepthComparator does, so that the deeper
            // location sorts first on this last tie-break.
            return compareValues(-a.depth, -b.depth)
        }
    }


    // Values that are JSON objects holding the key sort first
    class ContainsKeyComparator<T>(private val key: String) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val aHasKey = (a as Value).let { it is JSONObjectValue && it.jsonObject.containsKey(key) }
            val bHasKey = (b as Value).let { it is JSONObjectValue && it.jsonObject.containsKey(key) }
            // Maps presence of the key to 0 and absence to 1, so the order is the reverse of the
            // Boolean ranking used above. A value that is not a JSON object counts as lacking the
            // key.
            return compareValues(if (aHasKey) 0 else 1, if (bHasKey) 0 else 1)
        }
    }

}
