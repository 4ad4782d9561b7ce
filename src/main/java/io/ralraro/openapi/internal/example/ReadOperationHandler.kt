/*
 * Answers read requests in a stateful mock by building response bodies from resources held in a
 * ResourceStore. readResponse resolves the request's identifier and turns the query string into
 * ReadOptions: filters, selected attributes, pagination and sort. With an identifier it returns
 * one resource, or a collection when an array inside the response fits better than the whole body.
 * Without one it pages through every stored resource via readCollection. ResourceMapper builds,
 * scores and maps bodies, and ExampleMatcher extracts and matches filter values. Most failures
 * record a runtime diagnostic and hand back the generated response unchanged.
 */
package io.ralraro.openapi.internal.example

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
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
import io.ralraro.openapi.internal.stateful.StoredResource
import io.ralraro.openapi.internal.example.ResourceMapper.ResourceIdentity
import io.ralraro.stub.ResponseDetails

/**
 * Holds no state of its own; every read goes through the shared store, mapper, matcher and
 * diagnostic collector passed in.
 */
internal class ReadOperationHandler(
    private val resourceSource: ResourceStore,
    private val eventLog: DiagnosticCollector,
    private val responseMapper: ResourceMapper,
    private val responseFilter: ExampleMatcher,
) {
    /**
     * Returns the incoming generated response untouched after a diagnostic when the read cannot be
     * configured, and uses the caller's fail callback only for a missing resource or a filter
     * mismatch.
     */
    fun readResponse(
        feature: Feature,
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
        operations: List<ResolvedResourceOperation>,
        response: HttpResponse,
        details: ResponseDetails,
        fail: (String) -> HttpResponse,
    ): HttpResponse {
        // An unresolved identifier exits here, so only Resolved or None reach the final when.
        val outcome = operation.resolveIdentifier(request, scenario, response)
        when (outcome) {
            is ExpressionResolution.Unresolved -> return failRead(response, "read.identifier.unresolved", outcome.reason, feature, operation, DiagnosticCategory.IDENTIFIER)
            is ExpressionResolution.Resolved,
            ExpressionResolution.None -> Unit
        }
        // A null here means query parsing, pagination or sort was rejected, and the generated
        // response is returned as is.
        val options = readOptions(request, scenario, operation) ?: return response

        val responseBodyPattern =
            details.successResponse?.responseBodyPattern
                ?: return failRead(response, "read.response.unsupported", "Read response must declare a JSON object schema", feature, operation, DiagnosticCategory.MAPPING)
        // Falls back to the scenario resolver when the success response carries none.
        val responseResolver = details.successResponse?.resolver ?: scenario.resolver
        // This copy is used only to generate fresh bodies; scoring, path search and mapping keep
        // responseResolver.
        val matchingResolver =
            responseResolver.copy(
                jsonObjectResolver = JSONObjectResolver(true),
            )

        // Resources are stored per feature path and resource name, so the same resource name in
        // two features stays separate.
        val store = ResourceStoreKey(feature.path, operation.resourceName)
        val identity =
            responseMapper.findResourceIdentity(operations, operation)
                ?: return failRead(response, "read.identifier.field.unresolved", "The configured identifier source does not provide a response field name", feature, operation, DiagnosticCategory.IDENTIFIER)
        return when (outcome) {
            is ExpressionResolution.Resolved -> {
                // Several stored resources can share one identifier value, and all of them are
                // filtered before one is chosen.
                val resources = resourceSource.allById(store, outcome.value)
                if (resources.isEmpty()) {
                    return fail("Resource '${outcome.value.toStringLiteral()}' was not found")
                }
                val matchingResources = resources.filter { resource ->
                    val resourceBody = responseMapper.buildResponseBody(resource, identity)
                    responseFilter.matchesJsonValues(resourceBody, options.filters)
                }
                if (matchingResources.isEmpty()) {
                    return fail("Resource did not match the supplied query filters")
                }
                // Both the path and the later mapping use the last matching resource, so the most
                // recent entry wins over earlier ones with the same identifier.
                val responsePath = responseMapper.findBestPath(responseBodyPattern, responseResolver, identity, responseMapper.buildResponseBody(matchingResources.last(), identity))
                val matchingBody = responseMapper.buildResponseBody(matchingResources.last(), identity)
                // Scores each array nested in the response schema against the resource body to
                // find out whether the response is really a list.
                val childScores = collectArrayLocations(responseBodyPattern, responseResolver).mapNotNull { location ->
                    responseMapper.findBestPath(location.itemPattern, responseResolver, identity, matchingBody)?.let {
                        location to responseMapper.scorePattern(location.itemPattern, it, responseResolver, identity, matchingBody)
                    }
                }
                val bestChild = childScores.maxByOrNull { it.second }
                // A missing parent path scores -1, so any array with a mappable item path beats
                // it.
                val parentScore = responsePath?.let { responseMapper.scorePattern(responseBodyPattern, it, responseResolver, identity, matchingBody) } ?: -1
                // Several arrays matching equally well cannot be told apart
                val ambiguousChildren = bestChild != null && childScores.count { it.second == bestChild.second } > 1
                // Example: parent 3 with two arrays both scoring 5 is a mapping failure; arrays
                // scoring 5 and 4 choose the one scoring 5; arrays scoring 2 and 2 lose to the
                // parent, so the tie is ignored.
                if (ambiguousChildren && bestChild != null && bestChild.second > parentScore) {
                    return responseMapper.readMappingFailure(response, feature, operation)
                }
                // An array inside the response fitting better than the whole body means a collection read
                val preferredLocation = bestChild?.takeIf { it.second > parentScore }?.first
                if (preferredLocation != null) {
                    return readCollection(feature, operation, matchingResources, identity, options, responseBodyPattern, responseResolver, matchingResolver, response, preferredLocation)
                }
                if (responsePath == null) {
                    return responseMapper.readMappingFailure(response, feature, operation)
                }
                val resource = matchingResources.last()
                // Maps resource values into a freshly generated body along responsePath, offering
                // both the body view and the raw value view of the resource; a null result is a
                // mapping failure.
                val body =
                    responseMapper.reconcileValue(
                        responseBodyPattern,
                        responseBodyPattern.generate(matchingResolver),
                        listOf(matchingBody, responseMapper.buildResponseValue(resource, identity)),
                        resource.id,
                        identity.idFieldName,
                        responsePath,
                        responseResolver,
                        valuesByKey = mutableMapOf(),
                    ) ?: return responseMapper.readMappingFailure(response, feature, operation)
                // Trims the mapped body to the attributes the request selected, keeping the
                // identifier field.
                response.copy(
                    body = responseMapper.pruneUnexpectedKeys(body, options.attributes, responsePath, identity.idFieldName),
                )
            }
            // With no identifier expression the read lists every resource in the store.
            ExpressionResolution.None ->
                readCollection(feature, operation, resourceSource.all(store), identity, options, responseBodyPattern, responseResolver, matchingResolver, response)
            is ExpressionResolution.Unresolved -> response
        }
    }

    /**
     * Needs exactly one array location in the response schema. Resources are filtered, then
     * sorted, then paged, and each item is mapped. The mapped items replace the array inside a
     * freshly generated envelope body.
     */
    private fun readCollection(
        feature: Feature,
        operation: ResolvedResourceOperation,
        resources: List<StoredResource>,
        identity: ResourceIdentity,
        options: ReadOptions,
        responseBodyPattern: Pattern,
        responseResolver: Resolver,
        matchingResolver: Resolver,
        response: HttpResponse,
        preferredLocation: ArrayLocation? = null,
    ): HttpResponse {
        // A location chosen by the single read is used as is, with no second search of the schema.
        val locations = preferredLocation?.let(::listOf) ?: collectArrayLocations(responseBodyPattern, responseResolver)
        if (locations.size != 1) {
            return failRead(
                response,
                "read.collection.array.unsupported",
                if (locations.isEmpty()) "Collection response must contain an array of resource objects" else "Collection response contains more than one resource array",
                feature,
                operation,
                DiagnosticCategory.MAPPING,
            )
        }
        val location = locations.single()
        // A null sort result means a requested sort field cannot be compared across the resources.
        val items = resources.filter { responseFilter.matchesJsonValues(responseMapper.buildResponseBody(it, identity), options.filters) }
                .let { sortResources(it, options.sort, identity) }
        ?: return failRead(response, "read.collection.sort.unsupported", "Collection sorting could not be applied to the requested resource fields", feature, operation, DiagnosticCategory.MAPPING)
        // Offset is applied before limit. Example: 10 resources with offset 4 and limit 3 give
        // indices 4 to 6. An offset past the end yields an empty page, not an error.
        val page = items.drop(options.offset).let { sorted -> options.limit?.let(sorted::take) ?: sorted }
                .map { resource ->
            val resourceBody = responseMapper.buildResponseBody(resource, identity)
            // A null item marks a resource whose body fits no item path, and it fails the whole
            // page.
            val itemPath = responseMapper.findBestPath(location.itemPattern, responseResolver, identity, resourceBody) ?: return@map null
            val item = location.itemPattern.generate(matchingResolver)
            responseMapper.reconcileValue(
                location.itemPattern,
                item,
                listOf(resourceBody, responseMapper.buildResponseValue(resource, identity)),
                resource.id,
                identity.idFieldName,
                itemPath,
                responseResolver,
                valuesByKey = mutableMapOf(),
            )?.let { mapped ->
                responseMapper.pruneUnexpectedKeys(mapped, options.attributes, itemPath, identity.idFieldName)
            }
        }
        // One unmappable item fails the whole read instead of returning a shorter list.
        if (page.any { it == null }) {
            return responseMapper.readMappingFailure(response, feature, operation)
        }
        // The envelope is generated anew, so fields outside the array are generated values, not
        // stored ones.
        val body = responseBodyPattern.generate(matchingResolver)
        val mappedBody = with(responseMapper) { body.insertAtPath(location.path, JSONArrayValue(page.filterNotNull())) }
        ?: return failRead(response, "read.collection.response.shape.unsupported", "Generated collection response did not contain the configured array location", feature, operation, DiagnosticCategory.MAPPING)
        return response.copy(body = mappedBody)
    }

    /**
     * path lists object keys from the body root with optionality markers removed; itemPattern is
     * the pattern of one array element.
     */
    private data class ArrayLocation(
        val path: List<String>,
        val itemPattern: Pattern,
    )

    /**
     * filters hold path values overlaid with parsed query filters; limit null means no limit; sort
     * is empty when no sort was asked for.
     */
    private data class ReadOptions(
        val filters: Map<String, Value>,
        val attributes: Set<String>,
        val offset: Int,
        val limit: Int?,
        val sort: List<SortField>?,
    )

    /**
     * offset is the number of items to skip; a null limit returns everything after it.
     */
    private data class Page(
        val offset: Int,
        val limit: Int?,
    )

    /**
     * name has any leading '-' or '+' removed; descending comes from the prefix or an order value.
     */
    private data class SortField(
        val name: String,
        val descending: Boolean,
    )

    /**
     * Decides which query parameters filter resources and which steer the read. Pagination and
     * sort names are reserved only for collection reads, where the expression is None. Order names
     * count only when a sort name is also declared. The attribute selection key and a query-borne
     * identifier are always reserved.
     */
    private fun readOptions(
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
    ): ReadOptions? {
        /**
         * Declared query parameter names with optionality markers removed; undeclared request
         * parameters never become filters.
         */
        val queryParams = scenario.httpRequestPattern.httpQueryParamPattern.queryPatterns.keys.map { withoutOptionality(it) }.toSet()
        val reservedKeys = scenario.attributeSelectionPattern.queryParamKey
        val selectedFields =
            scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        val collectionAttributes = when (operation.identifierExpression) {
            LinkExpression.None ->
                queryParams.intersect(paginationParams) + queryParams.intersect(sortParams) +
                    if (queryParams.any { it in sortParams }) queryParams.intersect(sortOrderParams) else emptySet()
            else -> emptySet()
        }
        val reserved = collectionAttributes + reservedKeys + listOfNotNull((operation.identifierExpression as? LinkExpression.RequestQuery)?.name)

        /**
         * Path parameter values seed the filters, and a null from the matcher aborts the read.
         */
        val filters = responseFilter.extractPathValues(request, scenario, operation)?.toMutableMap() ?: return null
        val queryPatterns = scenario.httpRequestPattern.httpQueryParamPattern.queryPatterns
        /**
         * Repeated parameters are grouped so a filter can take several values; a query filter with
         * the same name as a path value replaces it.
         */
        request.queryParams.paramPairs.groupBy({ it.first }, { it.second }).forEach { (name, values) ->
            if (name !in queryParams || name in reserved) return@forEach
            val pattern = queryPatterns.entries.firstOrNull { withoutOptionality(it.key) == name }?.value
            runCatching { name to responseFilter.parseQueryValues(values, pattern, scenario.resolver) }.getOrElse {
                reportError("read.filter.invalid", "Query filter '$name' could not be parsed according to its specification", operation, DiagnosticCategory.MAPPING)
                return null
            }.let { filters[it.first] = it.second }
        }
        /**
         * Pagination is parsed before sort, so a bad pagination value is reported and sort is
         * never examined.
         */
        val pagination = pagination(request, collectionAttributes, operation) ?: return null
        val sort = sortFields(request, collectionAttributes, operation) ?: return null
        return ReadOptions(filters, selectedFields, pagination.offset, pagination.limit, sort)
    }

    /**
     * Supports either offset/limit or page/pageSize. Example: page=3 with pageSize=20 gives
     * Page(40, 20). pageSize=20 alone gives Page(0, 20). page=2 without pageSize is rejected.
     */
    private fun pagination(
        request: HttpRequest,
        attributes: Set<String>,
        operation: ResolvedResourceOperation,
    ): Page? {
        val offset = parseIntegerParam(request, "offset", attributes, operation) ?: return null
        val limit = parseIntegerParam(request, "limit", attributes, operation) ?: return null
        val page = parseIntegerParam(request, "page", attributes, operation) ?: return null
        val pageSize = parseIntegerParam(request, "pageSize", attributes, operation) ?: return null
        val names = listOf(offset, limit, page, pageSize)
        // parseIntegerParam has already reported a present but invalid value, so no second
        // diagnostic is needed.
        if (names.any { it.present && it.value == null }) return null
        val offsetValue = offset.value ?: 0
        val limitValue = limit.value
        val pageValue = page.value
        val pageSizeValue = pageSize.value
        // Any null value at this point means the parameter was absent, since invalid values
        // returned above.
        if (pageValue == null && pageSizeValue == null) return Page(offsetValue, limitValue)
        if ((offset.present || limit.present) && (page.present || pageSize.present)) {
            reportError("read.collection.pagination.ambiguous", "Use either offset/limit or page/pageSize, not both", operation)
            return null
        }
        // pageSize 0 passes parseIntegerParam but is refused here, because a page of size zero
        // cannot be positioned.
        if (pageSizeValue == null || pageSizeValue <= 0 || pageValue != null && pageValue <= 0) {
            reportError("read.collection.pagination.invalid", "page and pageSize must be positive integers", operation)
            return null
        }
        // Long arithmetic keeps large products exact. Example: page 100000 with pageSize 100000
        // skips 9999900000, which exceeds Int.MAX_VALUE and is rejected.
        val skipped = (pageValue?.minus(1L) ?: 0L).times(pageSizeValue.toLong())
        if (skipped > Int.MAX_VALUE) {
            reportError("read.collection.pagination.invalid", "Requested page exceeds the supported collection size", operation)
            return null
        }
        return Page(skipped.toInt(), pageSizeValue)
    }

    /**
     * Reads one comma-separated sort value, with an optional order or direction parameter.
     * Example: sort=name,-age,desc gives name and age both descending. Any descending source wins,
     * so sort=-name with order=asc still sorts name descending. An absent sort returns an empty
     * list, meaning no sorting.
     */
    private fun sortFields(
        request: HttpRequest,
        attributes: Set<String>,
        operation: ResolvedResourceOperation,
    ): List<SortField>? {
        // Only declared sort names count, and declaring two of them is rejected even if the
        // request uses one.
        val sortNames = sortParams.filter { it in attributes }
        if (sortNames.size > 1) {
            reportError("read.collection.sort.ambiguous", "Declare only one collection sort parameter", operation)
            return null
        }
        val sortName = sortNames.singleOrNull() ?: return emptyList()
        val values = request.queryParams.getValues(sortName)
        if (values.isEmpty()) return emptyList()
        if (values.size > 1) {
            reportError("read.collection.sort.invalid", "Collection sort parameter '$sortName' must appear once", operation)
            return null
        }
        // An order name counts only when it is declared and actually sent.
        val orderNames = listOf("order", "direction").filter { it in attributes && request.queryParams.getValues(it).isNotEmpty() }
        if (orderNames.size > 1) {
            reportError("read.collection.sort.ambiguous", "Use only one collection order parameter", operation)
            return null
        }
        val orderName = orderNames.singleOrNull()
        val orderValues = orderName?.let { name -> request.queryParams.getValues(name) } ?: emptyList()
        if (orderValues.size > 1) {
            reportError("read.collection.sort.invalid", "Collection order parameter must appear once", operation)
            return null
        }
        val orderValue = orderValues.singleOrNull()
        if (orderValue != null && orderValue.lowercase() !in setOf("asc", "desc")) {
            reportError("read.collection.sort.invalid", "Collection order must be 'asc' or 'desc'", operation)
            return null
        }

        // Blank entries such as those in "name,,age" are dropped before validation.
        val fields = values.single().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (fields.isEmpty()) {
            reportError("read.collection.sort.invalid", "Collection sort field cannot be empty", operation)
            return null
        }
        // A trailing "asc" or "desc" entry sets the direction of the preceding fields
        val lastField = fields.last().lowercase()
        // A lone "asc" or "desc" is treated as a field name, since the direction needs a preceding
        // field.
        val fieldDirection = lastField.takeIf { fields.size > 1 && it in setOf("asc", "desc") }
        val baseFields = if (fieldDirection != null) fields.dropLast(1) else fields
        val parsed =
            baseFields
                .map { field ->
                    val descending = field.startsWith('-') || fieldDirection == "desc" || orderValue.equals("desc", ignoreCase = true)
                    // "-" is stripped before "+", so "-+x" becomes "x".
                    SortField(field.removePrefix("-").removePrefix("+"), descending)
                }
        // An entry made only of sign characters, such as "-", leaves a blank name and is rejected.
        if (parsed.any { it.name.isBlank() }) {
            reportError("read.collection.sort.invalid", "Collection sort field cannot be empty", operation)
            return null
        }
        return parsed
    }

    /**
     * Returns null unless every sort field is present in at least one body, holds only strings,
     * numbers or booleans, and holds one value kind across resources. Bodies are built once and
     * reused by the comparator.
     */
    private fun sortResources(
        resources: List<StoredResource>,
        sort: List<SortField>?,
        identity: ResourceIdentity,
    ): List<StoredResource>? {
        if (resources.isEmpty() || sort.isNullOrEmpty()) return resources
        val bodies = resources.associateWith { resource -> responseMapper.buildResponseBody(resource, identity) }
        sort.forEach { field ->
            val values = bodies.values.mapNotNull { it.jsonObject[field.name] }
            val valuesAreComparable = bodies.values.any { it.jsonObject[field.name] != null } &&
                values.all { it.isScalar() } &&
                values.map { it::class }.distinct().size <= 1
            if (!valuesAreComparable) return null
        }
        // Ties keep the original order
        return resources.withIndex().sortedWith(Comparator { left, right ->
            val leftBody = bodies.getValue(left.value)
            val rightBody = bodies.getValue(right.value)
            // The first field giving a non-zero comparison decides the order, negated for
            // descending fields.
            sort.firstNotNullOfOrNull { field ->
                compareValues(leftBody.jsonObject[field.name], rightBody.jsonObject[field.name])
                    .takeIf { it != 0 }
                    ?.let { if (field.descending) -it else it }
            } ?: left.index.compareTo(right.index)
        }).map { it.value }
    }

    /**
     * Walks the response schema for arrays whose items resolve to a resource path. Object
     * containers are searched key by key. Arrays nested inside array items are not searched.
     * withCyclePrevention stops recursive schemas from looping.
     */
    private fun collectArrayLocations(
        pattern: Pattern,
        resolver: Resolver,
        path: List<String> = emptyList(),
    ): List<ArrayLocation> {
        val resolved = resolver.withCyclePrevention(pattern) { resolvedHop(pattern, it) }
        return when (resolved) {
            is ListPattern ->
                if (with(responseMapper) { resolved.pattern.resolveJsonObjectPattern(resolver) } != null) {
                    listOf(ArrayLocation(path, resolved.pattern))
                } else {
                    emptyList()
                }
            is JSONArrayPattern -> resolved.pattern.singleOrNull()?.takeIf { with(responseMapper) { it.resolveJsonObjectPattern(resolver) } != null }?.let { listOf(ArrayLocation(path, it)) } ?: emptyList()
            is PossibleJsonObjectPatternContainer -> resolved.jsonObjectPattern(resolver)?.pattern?.flatMap { (key, value) ->
                collectArrayLocations(value, resolver, path + withoutOptionality(key))
            }.orEmpty()
            else -> emptyList()
        }
    }

    /**
     * Records the diagnostic with the feature path and returns the response unchanged, so callers
     * can return it directly.
     */
    private fun failRead(
        response: HttpResponse,
        code: String,
        message: String,
        feature: Feature,
        operation: ResolvedResourceOperation,
        category: DiagnosticCategory,
    ): HttpResponse {
        reportError(code, message, operation, category, feature.path)
        return response
    }

    /**
     * All diagnostics here are runtime ones tied to the operation's identifier configuration; path
     * is set only when reported through failRead.
     */
    private fun reportError(
        code: String,
        message: String,
        operation: ResolvedResourceOperation,
        category: DiagnosticCategory = DiagnosticCategory.MAPPING,
        path: String? = null,
    ) {
        eventLog.record(
            StatefulMockDiagnostic(
                phase = DiagnosticPhase.RUNTIME,
                category = category,
                diagnosticCode = code,
                message = message,
                location = operation.identifierConfigLocation,
                specificationIdentity = path,
                resourceName = operation.resourceName,
                operationId = operation.identity.operationId,
            ),
        )
    }

    /**
     * present with a null value means the parameter was sent but invalid and has already been
     * reported.
     */
    private data class IntegerParameter(
        val present: Boolean,
        val value: Int?,
    )

    /**
     * A name outside the reserved attributes is treated as absent, even when the request carries
     * it. Repeated values, non-integers, negatives and page=0 are reported and returned as present
     * without a value. offset=0 and limit=0 are accepted.
     */
    private fun parseIntegerParam(
        request: HttpRequest,
        name: String,
        attributes: Set<String>,
        operation: ResolvedResourceOperation,
    ): IntegerParameter? {
        if (name !in attributes) return IntegerParameter(present = false, value = null)
        val values = request.queryParams.getValues(name)
        if (values.isEmpty()) return IntegerParameter(present = false, value = null)
        val value = values.singleOrNull()?.toIntOrNull()
        if (value == null || value < 0 || name == "page" && value == 0) {
            reportError("read.collection.pagination.invalid", "Query parameter '$name' must be a valid non-negative integer", operation)
            return IntegerParameter(present = true, value = null)
        }
        return IntegerParameter(present = true, value = value)
    }

    /**
     * Nulls rank after any value, so a descending sort puts them first. Values of different kinds
     * compare as equal, but sortResources rejects mixed kinds before this is used.
     */
    private fun compareValues(
        left: Value?,
        right: Value?,
    ): Int = when {
        left == null && right == null -> 0
        left == null -> 1
        right == null -> -1
        // Comparing decimal forms lets 2 and 2.0 tie and lets integers and decimals mix.
        left is NumberValue && right is NumberValue -> left.number.toString().toBigDecimal().compareTo(right.number.toString().toBigDecimal())
        left is BooleanValue && right is BooleanValue -> left.booleanValue.compareTo(right.booleanValue)
        // Strings compare by character code, so "Z" sorts before "a".
        left is StringValue && right is StringValue -> left.string.compareTo(right.string)
        else -> 0
    }

    private fun Value.isScalar(): Boolean = this is StringValue || this is NumberValue || this is BooleanValue

    /**
     * Reserved query names; since only one sort name may be declared, the order of sortParams has
     * no effect.
     */
    private companion object {
        private val paginationParams = setOf("offset", "limit", "page", "pageSize")
        private val sortParams = listOf("sort", "sortBy", "orderBy")
        private val sortOrderParams = setOf("order", "direction")
    }
}
