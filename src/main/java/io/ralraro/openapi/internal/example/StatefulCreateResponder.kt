/*
 * Turns the generated response of a create operation into a resource held by a stateful mock.
 * applyStatefulCreate checks that the request and response bodies are JSON objects and, when the
 * identifier lives in the response body but is absent, fills it in. It then resolves the
 * identifier and reshapes the response body along the response schema, using path parameters and
 * the request body as sources. Finally it collects foreign-key references and adds the result to
 * the ResourceStore. Failures are recorded on the DiagnosticCollector, and the call still returns
 * a response: the unstored response, or an error response when a referenced parent is missing.
 * Parent resource configuration is cached per spec path across calls.
 */
package io.ralraro.openapi.internal.example

import io.ralraro.core.DoNotUseDefaultExample
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.internal.stateful.DiagnosticCategory
import io.ralraro.openapi.internal.stateful.DiagnosticCollector
import io.ralraro.openapi.internal.stateful.DiagnosticPhase
import io.ralraro.openapi.internal.stateful.ExpressionResolution
import io.ralraro.openapi.internal.stateful.IdentifierInference
import io.ralraro.openapi.internal.stateful.LinkExpression
import io.ralraro.openapi.internal.stateful.ResolvedResourceOperation
import io.ralraro.openapi.internal.stateful.ResourceChange
import io.ralraro.openapi.internal.stateful.ResourceDetails
import io.ralraro.openapi.internal.stateful.ResourceReference
import io.ralraro.openapi.internal.stateful.ResourceStore
import io.ralraro.openapi.internal.stateful.ResourceStoreKey
import io.ralraro.openapi.internal.stateful.StatefulMockDiagnostic
import io.ralraro.openapi.internal.stateful.StatefulResourceConfigLoader
import io.ralraro.openapi.internal.stateful.StatefulStubHandler
import io.ralraro.openapi.internal.stateful.StoredResource
import io.ralraro.openapi.internal.stateful.normalizePath
import io.ralraro.openapi.internal.stateful.writeDiagnostic
import io.ralraro.stub.ResponseDetails
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * valueGenerator is used only to fill a missing response identifier field; the default generates
 * from the pattern with the resolver's default example lookup replaced by DoNotUseDefaultExample.
 */
internal class StatefulCreateResponder(
    private val stateStore: ResourceStore,
    private val auditor: DiagnosticCollector,
    private val config: RalraroConfig = RalraroConfig(),
    private val valueGenerator: (Pattern, Resolver) -> Value = { pattern, resolver ->
        pattern.generate(resolver.copy(defaultExampleResolver = DoNotUseDefaultExample))
    },
) {
    // Keyed by feature.path and filled lazily by foreignKeyReferences through computeIfAbsent, so
    // each spec's resource config is loaded at most once per responder even under concurrent
    // requests.
    private val resourceCache = ConcurrentHashMap<String, List<ResourceDetails>>()

    // Returns the response with the stored body on success; otherwise it returns the response it
    // had at the point of failure, after recording a diagnostic. The checks run in order: body
    // types, identifier location, identifier resolution, shaping, references, and then the store.
    fun applyStatefulCreate(
        feature: Feature,
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
        response: HttpResponse,
        responseDetails: ResponseDetails,
        fallbackDetails: ResponseDetails?,
    ): HttpResponse {
        // Nothing is stored unless both bodies are JSON objects.
        val requestBody = request.body as? JSONObjectValue
            ?: return rejectNonObjectRequest(operation, feature, response)
        val responseBody = response.body as? JSONObjectValue
            ?: return rejectNonObjectResponse(operation, feature, response)
        // A schema that is not a JSON object pattern is reported the same way as a non-object
        // response body.
        val responsePattern = StatefulStubHandler.getResponseBodyJsonPattern(responseDetails)
            ?: return rejectNonObjectResponse(operation, feature, response)
        // A missing request path is matched as "", and a scenario without a path pattern gives no
        // parameters. These parameters are later the first shaping source, so a path parameter
        // beats a request field of the same name.
        val pathParameters = scenario.httpRequestPattern.httpPathPattern
            ?.extractPathParams(request.path ?: "", scenario.resolver)
            .orEmpty()
        val identifierExpression = operation.identifierExpression
            ?: return unresolvedIdentifier(operation, feature, response)
        // Only a response-body expression gives a field path that can be checked in the schema and
        // generated when absent.
        val responseIdentifierFieldPath = identifierExpression as? LinkExpression.ResponseBody
        // Ambiguity is fatal only when the identifier is not explicitly tied to a response body
        // field.
        if (operation.responseIdentifierFieldIsAmbiguous && responseIdentifierFieldPath == null) {
            return failWithError(
                response,
                "create.response.id_field.ambiguous",
                "Multiple x-id-field declarations make the response identifier field ambiguous",
                operation,
                feature,
                DiagnosticCategory.IDENTIFIER,
            )
        }
        val responseIdentifierFieldName = responseIdentifierFieldPath?.pointer
        val responseIdentifierFieldPattern = responseIdentifierFieldName
            ?.let { responsePattern.patternAtPath(it, scenario.resolver) }
        // Falls back to the expression's last name segment; for a request body path ["owner",
        // "id"] this gives "id". A header expression gives null, so no field is treated as the
        // identifier while shaping.
        val configuredIdentifierName = operation.responseIdentifierFieldName
            ?: identifierExpression.name()
        // A response path that the schema cannot reach cannot be generated, so it is reported as
        // unresolved.
        if (responseIdentifierFieldPath != null && responseIdentifierFieldPattern == null) {
            return unresolvedIdentifier(operation, feature, response)
        }
        // Generates the identifier when the response does not carry one at the configured location
        val generatedResponse = if (
            responseIdentifierFieldName != null &&
            responseIdentifierFieldPattern != null &&
            responseBody.valueAtPath(responseIdentifierFieldName) == null
        ) {
            // Null here means the generator threw or returned nothing, or the path could not be
            // written into the body.
            responseIdentifierFieldPattern.withGeneratedValue(response, responseIdentifierFieldName, scenario.resolver)
                ?: return identifierGenerationFailed(operation, feature, response)
        } else {
            response
        }

        val resourceKey = ResourceStoreKey(feature.path, operation.resourceName)
        // Resolving against the generated response lets a freshly generated identifier be found.
        return when (val identifier = operation.resolveIdentifier(request, scenario, generatedResponse)) {
            ExpressionResolution.None -> unresolvedIdentifier(operation, feature, generatedResponse)
            is ExpressionResolution.Unresolved -> {
                // This reports the problem but returns the generated response without storing it,
                // using the default IDENTIFIER category.
                reportError("create.identifier.unresolved", identifier.reason, operation, feature)
                generatedResponse
            }
            is ExpressionResolution.Resolved -> {
                val identifierValue = identifier.value
                // Sources are searched in list order, so path parameters come before the request
                // body. The identifier value overrides any field with the configured name.
                val storedBody = responsePattern.shapeByPattern(
                    generatedResponse.body,
                    listOf(JSONObjectValue(pathParameters), requestBody),
                    identifierValue = identifierValue,
                    identifierFieldName = configuredIdentifierName,
                    resolver = scenario.resolver,
                ) ?: return failWithError(
                    generatedResponse,
                    "create.response.mapping.failed",
                    "Generated response could not be shaped using the create request and response contract",
                    operation,
                    feature,
                    DiagnosticCategory.MAPPING,
                )
                // Shaping an object pattern yields a JSONObjectValue, but the stored body is
                // checked again before it is stored.
                val storedBodyObject = storedBody as? JSONObjectValue
                    ?: return rejectNonObjectResponse(operation, feature, generatedResponse)
                // Null means a foreign-key parent path was ambiguous; that was already reported,
                // and nothing is stored.
                val references = foreignKeyReferences(feature, scenario, requestBody, storedBodyObject, operation)
                    ?: return generatedResponse
                when (
                    val change = stateStore.add(
                        resourceKey,
                        StoredResource(
                            id = identifierValue,
                            originalCreateRequest = requestBody,
                            responseSnapshot = storedBody,
                        ),
                        references,
                    )
                ) {
                    // The client receives exactly the body that was stored.
                    ResourceChange.Added -> generatedResponse.copy(body = storedBody)
                    is ResourceChange.InvalidIdentifier -> failWithError(
                        generatedResponse,
                        "create.identifier.invalid",
                        "Identifier must be a non-blank string, number, or boolean",
                        operation,
                        feature,
                        DiagnosticCategory.IDENTIFIER,
                    )
                    is ResourceChange.MissingReference -> {
                        // The generated response is replaced by an error response, and the
                        // diagnostic names the parent resource that was not found.
                        failWithError(
                            missingReferenceResponse(request, scenario, operation, fallbackDetails),
                            "create.foreign_reference.missing",
                            "Create references a resource that is not present in '${change.reference.key.resourceName}'",
                            operation,
                            feature,
                            DiagnosticCategory.STATE_OPERATION,
                        )
                    }
                }
            }
        }
    }

    // Rebuilds the value along the pattern, taking each field from the identifier, a matching source value,
    // the current value or a generated one, in that order
    private fun Pattern.shapeByPattern(
        value: Value,
        values: List<Value>,
        identifierValue: Value,
        identifierFieldName: String?,
        resolver: Resolver,
        equivalentValues: MutableMap<String, Value> = mutableMapOf(),
    ): Value? {
        // Resolves one hop of pattern references under cycle prevention before deciding whether
        // this is an object, list or tuple pattern.
        val resolvedPattern = resolver.withCyclePrevention(this) { resolvedHop(this, it) }
        (resolvedPattern as? PossibleJsonObjectPatternContainer)?.jsonObjectPattern(resolver)?.let { pattern ->
            val current = value as? JSONObjectValue ?: return null
            // The result starts from the current fields, so keys that are not in the schema
            // survive.
            val result = current.jsonObject.toMutableMap()
            for ((rawName, fieldPattern) in pattern.pattern) {
                // Optional keys carry a trailing "?" in the pattern map but are stored without it.
                val name = rawName.removeSuffix("?")
                // Takes the identifier only if its value also fits the field. An identifier of 42
                // and a string-typed "id" field fall through to the normal sources.
                val isIdentifierField =
                    name == identifierFieldName && fieldPattern.matches(identifierValue, resolver).isSuccess()
                val equivalentValue = if (isIdentifierField) {
                    null
                } else {
                    // equivalentValues is shared across nested objects within one call, so a name
                    // matched once is reused at any depth.
                    findMatchingValue(values, name, fieldPattern, resolver, equivalentValues)
                }
                val currentValue = current.jsonObject[name]
                // An optional field absent from every source and from the current value is left
                // out rather than generated.
                if (rawName.endsWith("?") && !isIdentifierField && equivalentValue == null && currentValue == null) continue
                val fieldValue = if (isIdentifierField) {
                    identifierValue
                } else {
                    // Precedence runs: matching source value, then existing value, then a newly
                    // generated value.
                    equivalentValue ?: currentValue ?: fieldPattern.generate(resolver)
                }
                // When the chosen value is itself an object or array, it becomes the first source
                // for its nested fields. Request {"address":{"city":"X"}} thus supplies city
                // inside address before any other "city".
                val sourceValues = if (equivalentValue is JSONObjectValue || equivalentValue is JSONArrayValue) {
                    listOfNotNull(equivalentValue) + values
                } else {
                    values
                }
                // Null from the recursive call (for example, an object pattern with a non-object
                // value) keeps the chosen value as is.
                result[name] = fieldPattern.shapeByPattern(
                    fieldValue,
                    sourceValues,
                    identifierValue = identifierValue,
                    identifierFieldName = identifierFieldName,
                    resolver = resolver,
                    equivalentValues = equivalentValues,
                ) ?: fieldValue
            }
            return JSONObjectValue(result)
        }

        // Item i takes item i of the first array source, plus all object sources. A fresh
        // equivalentValues per item keeps one item's matches from leaking into its siblings.
        if (resolvedPattern is ListPattern) {
            val current = value as? JSONArrayValue ?: return value
            val arraySources = values.filterIsInstance<JSONArrayValue>().firstOrNull()
            val objectSources = values.filterNot { it is JSONArrayValue }
            return JSONArrayValue(current.list.mapIndexed { index, item ->
                val itemSources = arraySources?.list?.getOrNull(index)?.let { listOf(it) + objectSources }
                    ?: objectSources
                resolvedPattern.pattern.shapeByPattern(
                    item,
                    itemSources,
                    identifierValue = identifierValue,
                    identifierFieldName = identifierFieldName,
                    resolver = resolver,
                    equivalentValues = mutableMapOf(),
                ) ?: item
            })
        }

        // The output length follows the tuple pattern: missing positions are generated, and
        // current items past the pattern's length are dropped.
        if (resolvedPattern is JSONArrayPattern) {
            val current = value as? JSONArrayValue ?: return value
            val arraySources = values.filterIsInstance<JSONArrayValue>().firstOrNull()
            val objectSources = values.filterNot { it is JSONArrayValue }
            return JSONArrayValue(resolvedPattern.pattern.mapIndexed { index, pattern ->
                val item = current.list.getOrNull(index) ?: pattern.generate(resolver)
                val itemSources = arraySources?.list?.getOrNull(index)?.let { listOf(it) + objectSources }
                    ?: objectSources
                pattern.shapeByPattern(
                    item,
                    itemSources,
                    identifierValue = identifierValue,
                    identifierFieldName = identifierFieldName,
                    resolver = resolver,
                    equivalentValues = mutableMapOf(),
                ) ?: item
            })
        }

        // Scalar and other patterns keep the value unchanged.
        return value
    }

    // Looks first in the cache. If the cached value does not fit this pattern, the result is null
    // with no further search. Otherwise each object source is tried in order: a top-level key
    // first, then any nested key of that name. The first value that fits is cached under the name.
    private fun findMatchingValue(
        values: List<Value>,
        name: String,
        pattern: Pattern,
        resolver: Resolver,
        equivalentValues: MutableMap<String, Value>,
    ): Value? {
        equivalentValues[name]?.let { return it.takeIf { value -> pattern.matches(value, resolver).isSuccess() } }
        for (source in values.filterIsInstance<JSONObjectValue>()) {
            val direct = source.jsonObject[name]?.takeIf { pattern.matches(it, resolver).isSuccess() }
            val match = direct ?: source.valuesNamed(name).firstOrNull { pattern.matches(it, resolver).isSuccess() }
            if (match != null) {
                equivalentValues[name] = match
                return match
            }
        }
        return null
    }

    // Gives the name that an identifier expression refers to; body paths use their last segment,
    // and an empty path gives null.
    private fun LinkExpression.name(): String? {
        return when (this) {
            is LinkExpression.RequestPath -> name
            is LinkExpression.RequestQuery -> name
            is LinkExpression.RequestHeader -> null
            is LinkExpression.RequestBody -> pointer.lastOrNull()
            is LinkExpression.ResponseBody -> pointer.lastOrNull()
            LinkExpression.None -> null
        }
    }

    // Walks the schema by segments, for example ["items", "0", "id"]. List patterns need a numeric
    // segment. Tuple patterns take the indexed element or their single element. Object fields are
    // looked up as both name and "name?". Any miss gives null.
    private fun JSONObjectPattern.patternAtPath(path: List<String>, resolver: Resolver): Pattern? {
        var pattern: Pattern? = this
        for (segment in path) {
            pattern = when (
                val resolved = pattern?.let { current ->
                    resolver.withCyclePrevention(current) { resolvedHop(current, it) }
                }
            ) {
                null -> null
                is ListPattern -> parseArrayIndex(segment)?.let { resolved.pattern }
                is JSONArrayPattern -> parseArrayIndex(segment)?.let {
                    resolved.pattern.getOrNull(it) ?: resolved.pattern.singleOrNull()
                }
                is PossibleJsonObjectPatternContainer -> resolved.jsonObjectPattern(resolver)?.pattern
                    ?.let { it[segment] ?: it["$segment?"] }
                else -> null
            }
        }
        return pattern
    }

    // Every value stored under the given key, at any depth
    private fun Value.valuesNamed(name: String): Sequence<Value> {
        val source = this
        return sequence {
            when (source) {
                is JSONObjectValue -> for ((key, value) in source.jsonObject) {
                    if (key == name) yield(value)
                    yieldAll(value.valuesNamed(name))
                }
                is JSONArrayValue -> for (value in source.list) yieldAll(value.valuesNamed(name))
                else -> Unit
            }
        }
    }

    // Null as soon as a segment is missing, is a non-index into an array, or runs into a scalar.
    private fun Value.valueAtPath(path: List<String>): Value? {
        var current: Value? = this@valueAtPath
        for (segment in path) {
            current = when (val value = current) {
                is JSONObjectValue -> value.jsonObject[segment]
                is JSONArrayValue -> parseArrayIndex(segment)?.let(value.list::getOrNull)
                else -> null
            }
        }
        return current
    }

    // Null when the body has no place at that path for the value.
    private fun Value.withValueAt(response: HttpResponse, path: List<String>): HttpResponse? {
        val updatedBody = replaceAtPath(this, response.body, path) ?: return null
        return response.copy(body = updatedBody)
    }

    private fun Pattern.withGeneratedValue(
        response: HttpResponse,
        path: List<String>,
        resolver: Resolver,
    ): HttpResponse? {
        // An exception from the generator is turned into null, the same as no value.
        val value = runCatching { valueGenerator(this, resolver) }.getOrNull() ?: return null
        return value.withValueAt(response, path)
    }

    // Only the last segment may add a missing key. Path ["data", "id"] on {"data":{}} adds id, but
    // on {} it gives null. Arrays are never extended; an out-of-range index gives null.
    private fun replaceAtPath(newValue: Value, currentValue: Value, path: List<String>): Value? {
        if (path.isEmpty()) return newValue
        val segment = path.first()
        val remaining = path.drop(1)
        return when (currentValue) {
            is JSONObjectValue -> {
                val existing = currentValue.jsonObject[segment]
                if (existing == null && remaining.isNotEmpty()) return null
                val updated = when {
                    existing == null -> newValue.takeIf { remaining.isEmpty() } ?: return null
                    else -> replaceAtPath(newValue, existing, remaining) ?: return null
                }
                currentValue.copy(
                    jsonObject = currentValue.jsonObject.toMutableMap().apply {
                        put(segment, updated)
                    },
                )
            }
            is JSONArrayValue -> {
                val index = parseArrayIndex(segment) ?: return null
                val existing = currentValue.list.getOrNull(index) ?: return null
                val updated = replaceAtPath(newValue, existing, remaining) ?: return null
                currentValue.copy(
                    list = currentValue.list.mapIndexed { itemIndex, item ->
                        if (itemIndex == index) updated else item
                    },
                )
            }
            else -> null
        }
    }

    // Accepts only canonical non-negative integers, so "3" parses while "03" and "-1" give null.
    private fun parseArrayIndex(segment: String): Int? =
        segment.toIntOrNull()?.takeIf { it >= 0 && it.toString() == segment }

    // Maps each x-foreign-keys entry to a reference to its parent resource. An empty list means
    // there is nothing to check. Entries whose key has no value in either body are skipped. Null
    // aborts the create when one parent path matches several configured resources.
    private fun foreignKeyReferences(
        feature: Feature,
        scenario: Scenario,
        requestBody: JSONObjectValue,
        responseBody: JSONObjectValue,
        operation: ResolvedResourceOperation,
    ): List<ResourceReference>? {
        val foreignKeys = scenario.getForeignKeys()
        if (foreignKeys.isEmpty()) return emptyList()
        val parentResources = resourceCache.computeIfAbsent(feature.path) {
            StatefulResourceConfigLoader.loadForSpecFile(config, File(feature.path))
        }
        return foreignKeys.mapNotNull { (keyName, parentPath) ->
            val keyValue = requestBody.jsonObject[keyName] ?: responseBody.jsonObject[keyName] ?: return@mapNotNull null
            // Paths are normalized on both sides before comparing, so formatting differences do
            // not split a match.
            val parentResource = parentResources.filter { normalizePath(it.basePath) == normalizePath(parentPath) }
            if (parentResource.size > 1) {
                reportError(
                    "create.foreign_reference.resource.missing",
                    "Foreign-key parent path '$parentPath' is assigned to multiple resources",
                    operation,
                    feature,
                    DiagnosticCategory.STATE_OPERATION,
                )
                return null
            }
            // Without a matching configured resource, the parent name is inferred from its path.
            val resourceName = parentResource.singleOrNull()?.name ?: IdentifierInference.toImplicitName(parentPath)
            ResourceReference(key = ResourceStoreKey(feature.path, resourceName), id = keyValue)
        }
    }

    // The x-foreign-keys extension maps a body field name to a parent path. The unchecked cast
    // assumes string keys and values.
    @Suppress("UNCHECKED_CAST")
    private fun Scenario.getForeignKeys(): Map<String, String> {
        return with(StatefulStubHandler) { getExtensionOrDefault<Map<*, *>>(
            "x-foreign-keys",
            emptyMap<String, String>(),
            Map::class.java,
        ) }!! as Map<String, String>
    }

    // Logs a warning and records a MAPPING diagnostic; the response passes through untouched.
    private fun rejectNonObjectRequest(
        operation: ResolvedResourceOperation,
        feature: Feature,
        response: HttpResponse,
    ): HttpResponse {
        logger.log("WARNING: Stateful create for '${operation.identity.operationId}' requires a JSON object request body")
        return failWithError(
            response,
            "create.request.unsupported",
            "Create request body must be a JSON object",
            operation,
            feature,
            DiagnosticCategory.MAPPING,
        )
    }

    // Used both for a non-object body and for a response schema that is not a JSON object.
    private fun rejectNonObjectResponse(
        operation: ResolvedResourceOperation,
        feature: Feature,
        response: HttpResponse,
    ): HttpResponse {
        logger.log("WARNING: Stateful create for '${operation.identity.operationId}' requires a JSON object response body")
        return failWithError(
            response,
            "create.response.unsupported",
            "Create response body must be a JSON object",
            operation,
            feature,
            DiagnosticCategory.MAPPING,
        )
    }

    // Shared by every path where the identifier's location or value cannot be determined.
    private fun unresolvedIdentifier(
        operation: ResolvedResourceOperation,
        feature: Feature,
        response: HttpResponse,
    ): HttpResponse {
        return failWithError(
            response,
            "create.identifier.unresolved",
            "Configured identifier could not be resolved from the generated response",
            operation,
            feature,
            DiagnosticCategory.IDENTIFIER,
        )
    }

    // Logs a warning and records an ID_GENERATION diagnostic, returning the response without the
    // identifier.
    private fun identifierGenerationFailed(
        operation: ResolvedResourceOperation,
        feature: Feature,
        response: HttpResponse,
    ): HttpResponse {
        logger.log("WARNING: Stateful create could not generate an ID for '${operation.identity.operationId}'")
        return failWithError(
            response,
            "create.identifier.generation.failed",
            "Could not generate a schema-valid identifier at the configured response location",
            operation,
            feature,
            DiagnosticCategory.ID_GENERATION,
        )
    }

    // Prefers the response written by writeDiagnostic. If that gives null, it builds a 400 body
    // shaped by the fallback success response pattern, which may be absent.
    private fun missingReferenceResponse(
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
        details: ResponseDetails?,
    ): HttpResponse {
        val detail = "Create references a resource that is not present"
        return operation.writeDiagnostic(request, details, detail)
            ?: StatefulStubHandler.buildErrorResponse(
                details?.successResponse?.responseBodyPattern,
                scenario,
                detail,
                400,
            )
    }

    // Records the diagnostic and hands back the given response unchanged, so callers return it
    // without storing anything.
    private fun failWithError(
        response: HttpResponse,
        code: String,
        message: String,
        operation: ResolvedResourceOperation,
        feature: Feature,
        category: DiagnosticCategory,
    ): HttpResponse {
        reportError(code, message, operation, feature, category)
        return response
    }

    // Each diagnostic is tagged as RUNTIME and points at the operation's identifier config
    // location, spec path and resource name.
    private fun reportError(
        code: String,
        message: String,
        operation: ResolvedResourceOperation,
        feature: Feature,
        category: DiagnosticCategory = DiagnosticCategory.IDENTIFIER,
    ) {
        auditor.record(StatefulMockDiagnostic(
            phase = DiagnosticPhase.RUNTIME,
            category = category,
            diagnosticCode = code,
            message = message,
            location = operation.identifierConfigLocation,
            specificationIdentity = feature.path,
            resourceName = operation.resourceName,
            operationId = operation.identity.operationId,
        ))
    }
}
