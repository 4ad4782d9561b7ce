/*
 * Serves stateful mock responses from OpenAPI features by linking each scenario to a resolved
 * resource operation and sending create, read, update, delete and upsert requests to handlers that
 * share one resource store. A request goes from stubResponseFor through status selection and
 * buildResponse, then through optional idempotency replay, and ends in dispatchOperation, which
 * picks the handler for the operation kind. The operation map, stub seeder, handlers, stores and
 * diagnostic collector are built together in init and replaced together in reload, so they always
 * point at the same store and collector. When no 2xx response matches, a 400 error body is built
 * from the declared schema, or a plain-text fallback is used.
 */
package io.ralraro.openapi.internal.stateful

import io.ktor.http.HttpStatusCode
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.internal.example.DeleteHandler
import io.ralraro.openapi.internal.example.ExampleMatcher
import io.ralraro.openapi.internal.example.ExampleResponseResolver
import io.ralraro.openapi.internal.example.ReadOperationHandler
import io.ralraro.openapi.internal.example.ResourceMapper
import io.ralraro.openapi.internal.example.StatefulCreateResponder
import io.ralraro.openapi.internal.example.StatefulUpdater
import io.ralraro.stub.FoundStubbedResponse
import io.ralraro.stub.HttpStubHandler
import io.ralraro.stub.HttpStubHandlerContext
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.NotStubbed
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.SpecificationAndRequestMismatchMessages
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.StubbedResponseResult
import io.ralraro.stub.fakeHttpResponse
import io.ralraro.stub.generateHttpResponseFrom
import java.io.File
import java.lang.System.lineSeparator

/**
 * Holds the stateful mock for a set of features; construction loads config, resolves operations,
 * wires the handlers and seeds the store with the given scenario stubs.
 */
class StatefulStubHandler(
    features: List<Feature>,
    scenarioStubs: List<ScenarioStub> = emptyList(),
    private val configFilePath: String? = null,
    source: RalraroConfigSource = RalraroConfigSource.fromConfigFile(configFilePath),
    problems: DiagnosticCollector = DiagnosticCollector(),
) : HttpStubHandler.Stateful {
    constructor(context: HttpStubHandlerContext) : this(context.features, context.scenarioStubs, context.configFilePath)

    /**
     * Loaded once at construction; reload keeps this config and only replaces features, stubs and
     * the state built from them.
     */
    private val config = source.load().config
    override var features: List<Feature> = features
        private set
    private var scenarioStubs: List<ScenarioStub> = scenarioStubs
    /**
     * Replaced as a whole by reload, so callers that keep an earlier reference see the old data
     * after a reload.
     */
    var resourceStore: ResourceStore = ResourceStore()
        private set
    /**
     * Remembers responses keyed by idempotency key; it starts empty on each reload.
     */
    private var idempotencyStore: RequestDeduplicator = RequestDeduplicator()
    var problems: DiagnosticCollector = problems
        private set

    /**
     * These are assigned in init and reassigned together in reload; each handler captures the
     * store and collector of its own generation, so replacing only some of them would mix old and
     * new state.
     */
    private lateinit var resolvedOperations: Map<Pair<String, OperationIdentity>, ResolvedResourceOperation>
    private lateinit var stubStore: SeedGenerator
    private lateinit var createHandler: StatefulCreateResponder
    private lateinit var entityResolver: ResourceMapper
    private lateinit var keyResolver: ExampleMatcher
    private lateinit var readHandler: ReadOperationHandler
    private lateinit var updateHandler: StatefulUpdater
    private lateinit var deleteHandler: DeleteHandler
    private lateinit var upsertHandler: ExampleResponseResolver

    /**
     * Order matters: operations must be resolved before the seeder is built, entityResolver before
     * keyResolver, and create and update handlers before the upsert handler that wraps them.
     * Seeding runs last, once everything is in place.
     */
    init {
        // A binding failure is recorded as a SETUP diagnostic and then rethrown, so construction
        // fails rather than serving with no operations.
        resolvedOperations = try {
            buildOperationMap(features, problems)
        } catch (e: Exception) {
            reportBindingFailure(e)
            throw e
        }
        stubStore = createStubStore(features, scenarioStubs, resolvedOperations, resourceStore, problems)
        createHandler = StatefulCreateResponder(resourceStore, problems, config)
        entityResolver = ResourceMapper(problems)
        keyResolver = ExampleMatcher(entityResolver)
        readHandler = ReadOperationHandler(resourceStore, problems, entityResolver, keyResolver)
        updateHandler = StatefulUpdater(resourceStore, problems, entityResolver, keyResolver, config.virtualServiceNonPatchableKeys)
        deleteHandler = DeleteHandler(resourceStore, problems, entityResolver, keyResolver)
        upsertHandler = ExampleResponseResolver(resourceStore, createHandler, updateHandler, keyResolver)
        stubStore.seedAll()
    }

    fun findOperation(path: String, scenario: Scenario): ResolvedResourceOperation? {
        // Lookup key is the spec path paired with the scenario's operation key, so the same
        // operation in two specs maps to two separate entries.
        return resolvedOperations[path to StatefulResourceResolver.toOperationKey(scenario)]
    }

    private fun findOperationsByPathAndKey(path: String, key: String): List<ResolvedResourceOperation> {
        // Gives the handlers every resolved operation from the same spec that targets the same
        // resource name, whatever the operation kind.
        return resolvedOperations.filter { (operationKey, operation) ->
            operationKey.first == path && operation.resourceName == key
        }.values.toList()
    }

    private fun buildOperationMap(
        features: List<Feature>,
        problems: DiagnosticCollector,
    ): Map<Pair<String, OperationIdentity>, ResolvedResourceOperation> {
        // Features are grouped by spec path so the per-file resource config is loaded once per
        // file. Explicitly mapped operations are combined with routes inferred from them, and
        // every route is keyed by that path. If the same key comes up twice, toMap keeps the last
        // one.
        return features.groupBy { it.path }.flatMap { (path, pathFeatures) ->
            val configs = StatefulResourceConfigLoader.loadForSpecFile(config, File(path))
            val mapped = StatefulResourceResolver.mapOperations(pathFeatures, configs, path)
            val routes = mapped + IdentifierInference.inferRoutes(pathFeatures, mapped, configs, problems)
            routes.map { (operation, resolved) -> (path to operation) to resolved }
        }.toMap()
    }

    private fun createStubStore(
        features: List<Feature>,
        scenarioStubs: List<ScenarioStub>,
        operations: Map<Pair<String, OperationIdentity>, ResolvedResourceOperation>,
        store: ResourceStore,
        problems: DiagnosticCollector,
    ): SeedGenerator {
        // The lookup lambda closes over the map passed in, not the field, so reload can seed
        // against its new map before the field is swapped.
        return SeedGenerator(
            features,
            scenarioStubs,
            config,
            store,
            { path: String, scenario: Scenario -> operations[path to StatefulResourceResolver.toOperationKey(scenario)] },
            problems,
        )
    }

    /**
     * Builds and seeds every new piece before assigning any field, so a binding failure throws
     * while the handler still holds its previous features, store and collector intact. Returns
     * this for chaining.
     */
    fun reload(features: List<Feature>, scenarioStubs: List<ScenarioStub>): StatefulStubHandler {
        val newProblems = DiagnosticCollector()
        val operations = try {
            buildOperationMap(features, newProblems)
        } catch (e: Exception) {
            reportBindingFailure(e)
            throw e
        }
        val newResourceStore = ResourceStore()
        val newIdempotencyStore = RequestDeduplicator()
        val newStubStore = createStubStore(features, scenarioStubs, operations, newResourceStore, newProblems)
        newStubStore.seedAll()

        this.features = features
        this.scenarioStubs = scenarioStubs
        this.resolvedOperations = operations
        this.resourceStore = newResourceStore
        this.idempotencyStore = newIdempotencyStore
        this.problems = newProblems
        this.stubStore = newStubStore
        this.createHandler = StatefulCreateResponder(newResourceStore, newProblems, config)
        this.entityResolver = ResourceMapper(newProblems)
        this.keyResolver = ExampleMatcher(entityResolver)
        this.readHandler = ReadOperationHandler(newResourceStore, newProblems, entityResolver, keyResolver)
        this.updateHandler = StatefulUpdater(newResourceStore, newProblems, entityResolver, keyResolver, config.virtualServiceNonPatchableKeys)
        this.deleteHandler = DeleteHandler(newResourceStore, newProblems, entityResolver, keyResolver)
        this.upsertHandler = ExampleResponseResolver(newResourceStore, createHandler, updateHandler, keyResolver)
        return this
    }

    fun addStub(stub: ScenarioStub): StatefulStubHandler {
        // Passes the stub to the current seeder, so it lands in the store of the current
        // generation.
        stubStore.addStub(stub)
        return this
    }

    private fun reportBindingFailure(e: Exception, collector: DiagnosticCollector = problems) {
        // Falls back to a generic message when the exception has none, so the diagnostic always
        // has text.
        collector.record(
            StatefulMockDiagnostic(
                phase = DiagnosticPhase.SETUP,
                category = DiagnosticCategory.CONFIGURATION,
                diagnosticCode = "resource.operation.binding.failed",
                message = e.message ?: "Stateful resource operations could not be resolved",
            ),
        )
    }

    override fun stubResponseFor(request: HttpRequest, list: List<Feature>): StubbedResponseResult {
        // An explicit Ralraro-Response-Code header skips the normal 2xx selection and stateful
        // dispatch completely.
        request.getHeader("Ralraro-Response-Code")?.let {
            return responseForStatusHeader(request, list, it)
        }
        val details = responseDetailsByStatus(list, request)
        // Prefix "2" takes the first 2xx status with a matching response, preferring anything over
        // 202; for example, with 202 and 201 both matching, 201 is used. With no 2xx match, the
        // request goes to the 400 error path.
        val response = findResponseDetails(details, "2") ?: return errorResponse(details, request, list)
        // The declared 404 response, if any, is passed along so not-found replies can follow its
        // schema.
        val responseBody = buildResponse(request, response, details[HttpStatusCode.NotFound.value])
        // The reported scenario is matched to the status actually produced, which can differ from
        // the chosen 2xx when a handler answers with another status.
        val successScenario = findSuccessScenario(responseBody.status, response, details)
        return FoundStubbedResponse(
            HttpStubResponse(
                response = responseBody,
                contractPath = response.feature.path,
                feature = response.feature,
                scenario = successScenario,
            ),
        )
    }

    // Prefers the scenario of the actual response status when it belongs to the same spec and operation.
    private fun findSuccessScenario(
        responseStatus: Int,
        requestDetails: ResponseDetails,
        details: Map<Int, ResponseDetails>,
    ): Scenario? {
        // With no success scenario there is nothing to report, and null is returned.
        val defaultScenario = requestDetails.successResponse?.scenario ?: return null
        val defaultOperation = StatefulResourceResolver.toOperationKey(defaultScenario)
        val dispatchScenario = details[responseStatus]
            ?.takeIf { it.feature.path == requestDetails.feature.path }
            ?.successResponse
            ?.scenario
            ?.takeIf { StatefulResourceResolver.toOperationKey(it) == defaultOperation }
        return dispatchScenario ?: defaultScenario
    }

    private fun responseForStatusHeader(request: HttpRequest, list: List<Feature>, value: String): StubbedResponseResult {
        // Values that are not numbers or fall outside 200..599, such as "abc" or "700", are
        // rejected with a 400 NotStubbed result.
        val status = value.toIntOrNull()?.takeIf { it in 200..599 }
        status ?: return notStubbed("Invalid Ralraro-Response-Code '$value'. Expected a status from 200 to 599.")
        val details = responseDetailsByStatus(list, request)[status]
        val scenario = details?.successResponse?.scenario
        // Both a missing status entry and an entry without a matching response produce the same
        // message.
        details ?: return notStubbed("Ralraro-Response-Code '$status' has no matching declared response for ${request.method} ${request.path}.")
        scenario ?: return notStubbed("Ralraro-Response-Code '$status' has no matching declared response for ${request.method} ${request.path}.")
        // A custom error message is only honoured for 4xx and 5xx statuses; on a 2xx status the
        // header is ignored without any warning.
        val message = request.getHeader("Ralraro-Error-Message")?.takeIf { status in 400..599 }
        val response = message?.let {
            // Only an operation with its own diagnostic writer can place the message into the
            // body; otherwise the generated declared response is used and a warning is logged.
            findOperation(details.feature.path, scenario)?.writeDiagnostic(request, details, it)
        }
        if (message != null && response == null) {
            logger.log(
                "WARNING: Stateful mock ignored Ralraro-Error-Message for ${request.method} ${request.path} " +
                    "($status) because no errorMessagePath is configured.",
            )
        }
        return FoundStubbedResponse(
            HttpStubResponse(
                response = response ?: generateHttpResponseFrom(details, request, true),
                contractPath = details.feature.path,
                feature = details.feature,
                scenario = scenario,
            ),
        )
    }

    private fun notStubbed(message: String): StubbedResponseResult {
        // Rejections of the status header come back as NotStubbed with a 400 plain-text body
        // carrying the same message as the failure.
        return NotStubbed(
            HttpStubResponse(
                response = HttpResponse(HttpStatusCode.BadRequest.value, message),
            ),
            Result.Failure(message),
        )
    }

    private fun buildResponse(request: HttpRequest, response: ResponseDetails, notFound: ResponseDetails?): HttpResponse {
        // A response without a matching scenario cannot be bound to an operation, so it is
        // generated straight from the declared response.
        val scenario = response.successResponse?.scenario ?: return generateHttpResponseFrom(response, request, true)
        val operation = findOperation(response.feature.path, scenario)
        // Idempotency is applied only to create, update, delete and upsert operations that declare
        // an idempotency key expression.
        if (operation != null && isSupportedOperation(operation)) {
            val resolution = operation.resolveIdempotencyKey(request, scenario)
            // A resolved idempotency key replays the earlier response or rejects a conflicting request.
            if (resolution is ExpressionResolution.Resolved) {
                // Entries are scoped per spec and operation id, as in "orders.yaml:createOrder",
                // and also by header name when the key comes from a request header. A new key runs
                // dispatch inside a store transaction, so a failed dispatch does not leave partial
                // writes, and a key reused with a different request gets the conflict response.
                return idempotencyStore.executeWithScope(
                    requestKey = "${response.feature.path}:${operation.identity.operationId}",
                    request = request,
                    requestBody = resolution.value,
                    scope = (operation.idempotencyKeyExpression as? LinkExpression.RequestHeader)?.name,
                    send = {
                        resourceStore.runTransaction {
                            dispatchOperation(request, response, notFound, scenario, operation) { generateDefaultResponse(response, request) }
                        }
                    },
                    fallback = {
                        idempotencyConflictResponse(request, response.feature, scenario, operation)
                    },
                )
            }
        }
        // Requests with no key, or operations without idempotency, are dispatched directly with no
        // replay.
        return dispatchOperation(request, response, notFound, scenario, operation) { generateDefaultResponse(response, request) }
    }

    private fun idempotencyConflictResponse(
        request: HttpRequest,
        feature: Feature,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
    ): HttpResponse {
        // A reused key with a different request always produces a 422.
        val status = HttpStatusCode.UnprocessableEntity.value
        val message = "Idempotency key was already used for a different request"
        val conflict = responseDetailsByStatus(listOf(feature), request)[status]?.takeIf { it.successResponse != null }
        // Tries the operation's own diagnostic response first, then the spec's declared 422
        // response, and finally a built 4xx body with the message in a string field, or plain
        // text.
        return operation.writeDiagnostic(request, conflict, message) ?: if (conflict != null) {
            generateHttpResponseFrom(conflict, request, true)
        } else {
            ResponseFactory.buildErrorResponse(null, scenario, message, status)
        }
    }

    private fun isSupportedOperation(operation: ResolvedResourceOperation): Boolean =
        when (operation.properties.action) {
            CrudOperation.CREATE, CrudOperation.UPDATE,
            CrudOperation.DELETE, CrudOperation.UPSERT,
            -> operation.idempotencyKeyExpression != null
            else -> false
        }

    private fun dispatchOperation(
        request: HttpRequest,
        response: ResponseDetails,
        notFound: ResponseDetails?,
        scenario: Scenario,
        operation: ResolvedResourceOperation?,
        generateDefaultResponse: () -> HttpResponse,
    ): HttpResponse {
        // Lazy, so the declared response is generated only if a handler actually needs it, and at
        // most once per dispatch.
        val defaultResponse by lazy(generateDefaultResponse)
        val feature = response.feature
        val contractPath = feature.path
        val op = operation?.properties?.action

        // Builds a 404 from the operation's diagnostic writer when that is configured, and
        // otherwise from the declared 404 schema or a plain-text fallback.
        fun notFoundResponse(message: String): HttpResponse {
            operation?.writeDiagnostic(request, notFound, message)?.let { return it }
            val notFoundPattern = notFound?.successResponse?.scenario?.resolvedResponseBodyPattern()
            return ResponseFactory.buildErrorResponse(notFoundPattern, scenario, message, HttpStatusCode.NotFound.value)
        }

        // Scenarios with no resolved operation behave like a plain stateless stub.
        if (operation == null) {
            return defaultResponse
        }

        when (op) {
            CrudOperation.CREATE -> {
                // The declared 400 response for this spec is looked up and passed in, so create
                // can shape its validation errors on it.
                val badRequest = responseDetailsByStatus(listOf(feature), request)[HttpStatusCode.BadRequest.value]
                return createHandler.applyStatefulCreate(feature, request, scenario, operation, defaultResponse, response, badRequest)
            }
            CrudOperation.UPSERT -> {
                val badRequest = responseDetailsByStatus(listOf(feature), request)[HttpStatusCode.BadRequest.value]
                // Upsert gets both the create path and the not-found callback, because it decides
                // between creating and updating.
                return upsertHandler.resolve(
                    feature, request, scenario, operation,
                    findOperationsByPathAndKey(contractPath, operation.resourceName),
                    defaultResponse, response, badRequest,
                    ::notFoundResponse,
                )
            }
            CrudOperation.READ -> {
                return readHandler.readResponse(
                    feature, request, scenario, operation,
                    findOperationsByPathAndKey(contractPath, operation.resourceName),
                    defaultResponse, response,
                    ::notFoundResponse,
                )
            }
            CrudOperation.UPDATE -> {
                // Update receives the generator function instead of the lazy value, so it decides
                // itself when to produce a default response.
                return updateHandler.handleUpdate(
                    feature, request, scenario, operation,
                    findOperationsByPathAndKey(contractPath, operation.resourceName),
                    generateDefaultResponse, response,
                    ::notFoundResponse,
                )
            }
            CrudOperation.DELETE -> {
                return deleteHandler.handleDelete(
                    feature, request, scenario, operation,
                    findOperationsByPathAndKey(contractPath, operation.resourceName),
                    defaultResponse,
                    ::notFoundResponse,
                )
            }
            else -> {
                // Operation kinds other than the five handled above always return the generated
                // declared response.
                if (operation.resolveIdentifier(request, scenario, defaultResponse) is ExpressionResolution.Unresolved) {
                    return defaultResponse
                }
                return defaultResponse
            }
        }
    }

    private fun generateDefaultResponse(
        response: ResponseDetails,
        request: HttpRequest,
    ): HttpResponse {
        // The true flag is passed on to the library response generator for every default response
        // built here.
        return generateHttpResponseFrom(response, request, true)
    }

    private fun responseDetailsByStatus(
        list: List<Feature>,
        request: HttpRequest,
    ): Map<Int, ResponseDetails> {
        // Statuses from all features are merged, and a later feature overwrites an earlier one
        // with the same status; for example, two features declaring 200 leave only the second
        // one's details.
        return list.flatMap { stubResponseDetails(request, it).entries }.associate { it.key to it.value }
    }

    // 202 is only chosen when asked for explicitly; otherwise other matching statuses win over it.
    private fun findResponseDetails(
        map: Map<Int, ResponseDetails>,
        start: String,
    ): ResponseDetails? {
        // Entries are tested in map order; the first whose status starts with the prefix and has a
        // matching response wins.
        val response = map.entries.firstOrNull { start matches (it.key to it.value) }?.value
        // An explicit "202" prefix takes 202 when present and otherwise falls back to any 2xx.
        if (start == HttpStatusCode.Accepted.value.toString()) {
            return response ?: findResponseDetails(map, "2")
        }

        // For other prefixes a non-202 match is preferred, and 202 is used only when nothing else
        // matches.
        return map.entries.filterNot { it.key == HttpStatusCode.Accepted.value }.firstOrNull { start matches (it.key to it.value) }?.value
            ?: response
    }

    private fun errorResponse(
        map: Map<Int, ResponseDetails> = emptyMap(),
        request: HttpRequest,
        list: List<Feature> = features,
        message: String? = null,
    ): StubbedResponseResult {
        val operation = request.method
        // The first path segment is used for a loose scenario match; "/orders/12" splits into "",
        // "orders", "12", giving "orders".
        val scheme = request.path?.split("/")?.getOrNull(1)
        val scenario = list.findScenario(operation, scheme, HttpStatusCode.BadRequest.value)
        val response = findResponseDetails(map, HttpStatusCode.BadRequest.value.toString())
        // With no message and no declared 400 response, the request is handed to the library's
        // fake response instead of a structured error.
        if (message == null && response == null) return fakeHttpResponse(list, request, config)

        val responsePattern = scenario?.resolvedResponseBodyPattern()
        // The distinct mismatch report from the 400 attempt becomes the error text, or an empty
        // string if there is neither message nor report.
        val errorMessage = message ?: response?.results?.distinctReport() ?: ""
        val responseBody = ResponseFactory.buildErrorResponse(responsePattern, scenario, errorMessage, HttpStatusCode.BadRequest.value)
        return FoundStubbedResponse(
            HttpStubResponse(
                response = responseBody,
                contractPath = response?.feature?.path ?: "",
                feature = response?.feature,
                scenario = response?.successResponse?.scenario,
            ),
        )
    }

    private fun stubResponseDetails(request: HttpRequest, feature: Feature): Map<Int, ResponseDetails> {
        // Unexpected keys in the request are ignored when matching; each status maps to the
        // matched response, if any, plus the match results for that status.
        return feature.stubResponseMap(request, SpecificationAndRequestMismatchMessages, IgnoreUnexpectedKeys)
            .map { (status, pair) ->
                status to ResponseDetails(
                    feature = feature,
                    successResponse = pair.first,
                    results = pair.second,
                )
            }.toMap()
    }

    private infix fun String.matches(entry: Pair<Int, ResponseDetails>): Boolean {
        // For example, "2" matches 201 only if 201 has a matching response, while "40" matches
        // both 400 and 404.
        return entry.first.toString().startsWith(this) && entry.second.successResponse != null
    }

    private fun List<Feature>.findScenario(operation: String?, path: String?, status: Int): Scenario? {
        // Compares only the first path segment, the same way errorResponse derives its value from
        // the request.
        fun split(value: String): String? = value.split("/").getOrNull(1)
        // Returns the first scenario across all features with the same method, first segment and
        // status, or null if there is none.
        return flatMap { it.scenarios }.firstOrNull {
            it.method == operation &&
                split(it.path) == path &&
                it.status == status
        }
    }

    /**
     * Shared helpers for reading schema extensions and building 4xx bodies that put the error
     * message into a string field of the declared schema.
     */
    companion object ResponseFactory {
        fun <T> Scenario.getExtensionOrDefault(extension: String, default: T, clazz: Class<T>): T {
            // Reads the extension from the response body schema of this scenario.
            return resolveExtension(httpResponsePattern.body, extension, default, clazz)
        }

        private fun <T> Scenario.resolveExtension(body: Pattern, extension: String, default: T, clazz: Class<T>): T {
            // Resolves the body one hop under cycle prevention; any failure, a non-object body, a
            // missing extension or a value of the wrong class all return the default, so an
            // Integer extension asked for as String gives the default.
            return runCatching {
                val resolved = resolver.withCyclePrevention(body) { resolvedHop(body, it) }
                val jsonBody = resolved as? PossibleJsonObjectPatternContainer ?: return default
                val value = jsonBody.extensions.getOrDefault(extension, default)
                if (clazz.isInstance(value)) clazz.cast(value) else default
            }.getOrDefault(default)
        }

        fun getResponseBodyJsonPattern(response: ResponseDetails): JSONObjectPattern? {
            // Returns null when the success response, its body pattern or its resolver is missing,
            // or when the resolved body is not an object container.
            val successResponse = response.successResponse ?: return null
            val rawResponseBody = successResponse.responseBodyPattern ?: return null
            val resolver = successResponse.resolver ?: return null
            val responseBody = resolver.withCyclePrevention(rawResponseBody) { resolvedHop(rawResponseBody, it) }
            return (responseBody as? PossibleJsonObjectPatternContainer)?.jsonObjectPattern(resolver)
        }

        fun buildErrorResponse(pattern: Pattern?, scenario: Scenario?, message: String, statusCode: Int): HttpResponse {
            // Only 4xx codes are accepted; any other code throws IllegalArgumentException from
            // require.
            require(statusCode.toString().startsWith("4")) { "The statusCode should be of 4xx type" }
            val warningMessage = "WARNING: The response is in string format since no schema found in the specification for $statusCode response"
            // Each of these three checks falls back to plain text with a warning: no resolver, a
            // body that is not an object container, or no string field to hold the message.
            val resolver = scenario?.resolver ?: return HttpResponse(statusCode, message + lineSeparator() + warningMessage)
            if (pattern !is PossibleJsonObjectPatternContainer) return HttpResponse(statusCode, message + lineSeparator() + warningMessage)
            val jsonObjectPattern = pattern.jsonObjectPattern(resolver)
            val key = findErrorMessageKey(jsonObjectPattern)
            if (key == null || jsonObjectPattern == null) return HttpResponse(statusCode, message + lineSeparator() + warningMessage)
            // A sample object is generated from the schema, and the chosen key, with its optional
            // marker removed, is overwritten with the message; the other fields keep their
            // generated values.
            val data = jsonObjectPattern.generate(resolver).jsonObject + (key.withoutOptionality() to StringValue(message))
            return HttpResponse(statusCode, JSONObjectValue(data))
        }

        // Prefers a string field named message or msg, then any string field.
        private fun findErrorMessageKey(jsonObjectPattern: JSONObjectPattern?): String? {
            val pattern = jsonObjectPattern?.pattern ?: return null
            val keys = setOf("message", "msg")
            // The raw key is returned, optional marker included, so the caller strips it; the
            // result is null when the schema has no string fields.
            return pattern.entries.firstOrNull { it.value is StringPattern && it.key.withoutOptionality() in keys }?.key
                ?: pattern.entries.firstOrNull { it.value is StringPattern }?.key
        }
    }
}
