/*
 * Seeds a shared resource store from examples before the stateful mock serves traffic. External
 * stubs are taken in file-path order, then each feature's inline named stubs. Every successful
 * create or read example whose response body is a JSON object becomes a pending resource, carrying
 * its identifier and any foreign-key references. Pending resources are retried until a pass stores
 * nothing, and whatever is left gets one missing-reference diagnostic. Every rejection goes to the
 * diagnostic collector instead of throwing. The pending list and the per-spec config cache persist
 * across seedAll and addStub calls, which is why both entry points are synchronized.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import java.io.File

/**
 * exampleMatcher takes a spec path and a scenario, and returns the stateful operation bound to
 * that scenario, or null when the scenario is not stateful.
 */
class SeedGenerator(
    private val features: List<Feature>,
    private val scenarioStubs: List<ScenarioStub>,
    private val config: RalraroConfig,
    private val resourceStore: ResourceStore,
    private val exampleMatcher: (String, Scenario) -> ResolvedResourceOperation?,
    private val errorSink: DiagnosticCollector,
) {
    /**
     * Resource configuration per spec path, loaded lazily by resolveReferences the first time a
     * foreign key in that spec needs it, and reused after that.
     */
    private val resourcesByPath = mutableMapOf<String, List<ResourceDetails>>()
    /**
     * Resources not yet stored because a referenced parent is missing. The list is kept between
     * calls, so a later addStub can supply a parent and unblock children queued earlier.
     */
    private val pendingResources = mutableListOf<PendingResource>()

    /**
     * Synchronized together with addStub, because both mutate pendingResources and
     * resourcesByPath.
     */
    @Synchronized
    fun seedAll() {
        // Sorting makes the order of diagnostics and stores deterministic. A stub with no file
        // path compares as an empty string, so it sorts first.
        scenarioStubs.sortedWith(FilePathComparator()).forEach(::seedStub)
        // Inline stubs already belong to a known feature, so they skip the cross-specification
        // uniqueness check that seedStub applies.
        features.flatMap { feature ->
            feature.inlineNamedStubs.map { namedStub ->
                Triple(feature, namedStub.stub, namedStub.name)
            }
        }.forEach { (feature, stub, name) ->
            processStub(feature, stub, name)
        }
        // Resolution runs only after every stub is queued, so a child listed before its parent
        // still gets stored.
        resolvePendingResources()
    }

    @Synchronized
    fun addStub(stub: ScenarioStub) {
        seedStub(stub)
        // Retrying here also re-attempts children left pending by earlier calls.
        resolvePendingResources()
    }

    private fun seedStub(stub: ScenarioStub) {
        // Partial examples are rejected before any matching is attempted.
        if (stub.isPartial) return reportPartialExample(stubName(stub))
        // An external example must map to exactly one stateful operation across all specifications
        val matches = features.mapNotNull { feature ->
            findMatchingScenario(feature, stub)
                ?.takeIf { exampleMatcher(feature.path, it) != null }
                ?.let { feature to it }
        }.distinctBy { (feature, scenario) ->
            feature.path to StatefulResourceResolver.toOperationKey(scenario)
        }
        // With zero matches the stub is dropped silently, since findMatchingScenario may already
        // have reported why. distinctBy counts two scenarios of the same operation in one spec as
        // one match, so only genuinely different operations make the example ambiguous.
        if (matches.size != 1) {
            if (matches.size > 1) reportDiagnostic(
                code = "seed.example.ambiguous",
                message = "Example matches stateful operations in multiple specifications",
                exampleName = stubName(stub),
            )
            return
        }
        val (feature, scenario) = matches.single()
        processStub(feature, stub, stubName(stub), scenario)
    }

    private fun processStub(
        feature: Feature,
        stub: ScenarioStub,
        name: String,
        knownScenario: Scenario? = null,
    ) {
        if (stub.isPartial) return reportPartialExample(name, feature, knownScenario)
        // An example that matches no scenario in this feature is skipped without a further
        // diagnostic.
        val scenario = knownScenario ?: findMatchingScenario(feature, stub) ?: return
        val response = stub.response
        // Only 2xx responses describe a resource that exists. For example, a 404 example is
        // ignored.
        if (response.status !in 200..299) return
        val operation = exampleMatcher(feature.path, scenario) ?: return
        val crudOperation = operation.properties.action
        // A null crudOperation also fails this check, and the message then reads "null
        // operations".
        if (crudOperation !in setOf(CrudOperation.CREATE, CrudOperation.READ)) {
            return reportDiagnostic(
                code = "seed.action.unsupported",
                message = "Examples for ${crudOperation?.value} operations are not supported as seeds",
                feature = feature,
                scenario = scenario,
                operation = operation,
                exampleName = name,
            )
        }

        // With no configured identifier expression, None is used, and the resolver's None result
        // then skips the example silently.
        val identifierExpression = operation.identifierExpression ?: LinkExpression.None
        // When several x-id-field declarations compete, only an explicit response-body expression
        // can pick the identifier.
        if (operation.responseIdentifierFieldIsAmbiguous && identifierExpression !is LinkExpression.ResponseBody) {
            return reportDiagnostic(
                code = "seed.response.id_field.ambiguous",
                message = "Multiple x-id-field declarations make the response identifier field ambiguous",
                feature = feature,
                scenario = scenario,
                operation = operation,
                exampleName = name,
            )
        }

        val identifier = when (
            val resolution = ExpressionResolver.resolve(identifierExpression, stub.request, response, scenario)
        ) {
            is ExpressionResolution.Resolved -> resolution.value
            ExpressionResolution.None -> return
            is ExpressionResolution.Unresolved -> {
                // The diagnostic names the identifier configuration location rather than the
                // example, because that is where the resolution failed.
                return reportDiagnostic(
                    code = "seed.identifier.unresolved",
                    message = resolution.reason,
                    feature = feature,
                    scenario = scenario,
                    operation = operation,
                    exampleName = operation.identifierConfigLocation,
                )
            }
        }

        // Stored resources are JSON objects. For example, an array response body is rejected here.
        val body = response.body as? JSONObjectValue ?: return reportDiagnostic(
            code = "seed.response.unsupported",
            message = "Seed response body must be a JSON object",
            feature = feature,
            scenario = scenario,
            operation = operation,
            exampleName = name,
        )
        addPendingResource(feature, scenario, stub, operation, identifier, body, name)
    }

    private fun addPendingResource(
        feature: Feature,
        scenario: Scenario,
        stub: ScenarioStub,
        operation: ResolvedResourceOperation,
        identifier: Value,
        body: JSONObjectValue,
        name: String,
    ) {
        val key = ResourceStoreKey(feature.path, operation.resourceName)
        val resource = StoredResource(identifier, stub.request.body, body)
        // A null result means a diagnostic was already reported and the whole example is dropped.
        // An empty list means the resource has no foreign keys.
        val references = resolveReferences(
            feature, scenario, stub.request.body, body, operation, name,
        ) ?: return
        pendingResources += PendingResource(key, resource, references, feature, scenario, operation, name)
    }

    /**
     * For example, if child C references parent P and C was queued first: pass one stores P and
     * keeps C as missing, pass two stores C, and the loop ends when the list is empty.
     */
    private fun resolvePendingResources() {
        // Keep retrying while each pass stores at least one resource, so parents seeded later unblock children
        while (pendingResources.isNotEmpty()) {
            // Tracks whether this pass stored anything. Without it the loop could spin forever on
            // resources that never resolve.
            var added = false
            val unresolved = pendingResources.mapNotNull { pending ->
                when (
                    val change = resourceStore.add(
                        pending.key, pending.resource, pending.references,
                    )
                ) {
                    ResourceChange.Added -> {
                        added = true
                        null
                    }

                    is ResourceChange.MissingReference -> {
                        // Kept for another pass, remembering which reference failed so the later
                        // diagnostic can name its resource.
                        pending.copy(missingReference = change.reference)
                    }

                    is ResourceChange.InvalidIdentifier -> {
                        reportDiagnostic(
                            code = "seed.identifier.invalid",
                            message = "Seed identifier must be a non-blank string, number, or boolean",
                            feature = pending.feature,
                            scenario = pending.scenario,
                            operation = pending.operation,
                            exampleName = pending.operation.identifierConfigLocation,
                        )
                        // A resource with an invalid identifier is dropped after its diagnostic
                        // and never retried.
                        null
                    }
                }
            }
            // The list is rebuilt from this pass's survivors, so stored and dropped entries leave
            // it.
            pendingResources.clear()
            pendingResources += unresolved
            if (!added) {
                // A pass that stored nothing cannot make progress, so the remaining entries are
                // reported and kept for a future addStub.
                pendingResources.replaceAll(::resolveForeignReferences)
                return
            }
        }
    }

    private fun resolveForeignReferences(pending: PendingResource): PendingResource {
        // This flag keeps each stuck resource from being reported again on every later addStub
        // call.
        if (pending.missingReferenceDiagnosticReported) return pending
        val reference = pending.missingReference ?: return pending
        reportDiagnostic(
            code = "seed.foreign_reference.missing",
            message = "Seed references a resource that is not present in '${reference.key.resourceName}'",
            feature = pending.feature,
            scenario = pending.scenario,
            operation = pending.operation,
            exampleName = pending.exampleName,
        )
        return pending.copy(missingReferenceDiagnosticReported = true)
    }

    private fun reportPartialExample(
        name: String,
        feature: Feature? = null,
        scenario: Scenario? = null,
    ) {
        reportDiagnostic(
            code = "seed.example.partial.unsupported",
            message = "Partial examples cannot seed resource state",
            feature = feature,
            scenario = scenario,
            exampleName = name,
        )
    }

    /**
     * A failed strict match counts as "no scenario". The fallback only decides which diagnostic to
     * report, using scenarios that share the request's path structure and method and are stateful
     * operations.
     */
    private fun findMatchingScenario(feature: Feature, stub: ScenarioStub): Scenario? {
        return runCatching {
            feature.matchingStub(stub.request, stub.response, stub.data).scenario
        }.onFailure { error ->
            logger.log("Skipping invalid seed example ${stubName(stub)}: ${error.message}")
            val candidates = feature.scenarios.filter { scenario ->
                scenario.matchesPathStructureAndMethod(stub.request) &&
                    exampleMatcher(feature.path, scenario) != null
            }
            // With no stateful candidate, the example is presumably for a non-stateful route and
            // nothing is reported.
            when (candidates.size) {
                1 -> reportDiagnostic(
                    code = "seed.example.invalid",
                    message = "Example does not match the configured operation contract",
                    feature = feature,
                    scenario = candidates.single(),
                    operation = exampleMatcher(feature.path, candidates.single()),
                    exampleName = stubName(stub),
                )
                in 2..Int.MAX_VALUE -> reportDiagnostic(
                    code = "seed.example.ambiguous",
                    message = "Example route matches multiple configured stateful operations",
                    feature = feature,
                    exampleName = stubName(stub),
                )
                else -> Unit
            }
        }.getOrNull()
    }

    private fun resolveReferences(
        feature: Feature,
        scenario: Scenario,
        requestBody: Value,
        body: JSONObjectValue,
        operation: ResolvedResourceOperation,
        name: String,
    ): List<ResourceReference>? {
        // Maps each request or response property name to the base path of its parent resource.
        val foreignKeys = foreignKeys(scenario)
        if (foreignKeys.isEmpty()) return emptyList()
        // Config loading happens only for specs whose operations declare foreign keys.
        val resources = resourcesByPath.getOrPut(feature.path) {
            StatefulResourceConfigLoader.loadForSpecFile(config, File(feature.path))
        }
        val body = body.jsonObject
        val requestValues = (requestBody as? JSONObjectValue)?.jsonObject ?: emptyMap()
        return foreignKeys.mapNotNull { (propertyName, basePath) ->
            // The response value wins over the request value for the same property
            val value = body[propertyName] ?: requestValues[propertyName] ?: return@mapNotNull null
            // Paths are normalized on both sides before comparing, so small formatting differences
            // between config and x-foreign-keys still match.
            val matches = resources.filter { normalizePath(it.basePath) == normalizePath(basePath) }
            if (matches.size > 1) {
                reportDiagnostic(
                    code = "seed.foreign_reference.resource.missing",
                    message = "Foreign-key parent path '$basePath' is assigned to multiple resources",
                    feature = feature,
                    scenario = scenario,
                    operation = operation,
                    exampleName = name,
                )
                // Returns from resolveReferences itself, not just the lambda, so one ambiguous
                // parent path aborts the whole example.
                return null
            }
            // When no configured resource owns the base path, the name is inferred from the path
            // itself.
            val resourceName = matches.singleOrNull()?.name ?: IdentifierInference.toImplicitName(basePath)
            ResourceReference(ResourceStoreKey(feature.path, resourceName), value)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun foreignKeys(scenario: Scenario): Map<String, String> = with(StatefulStubHandler.ResponseFactory) {
        scenario.getExtensionOrDefault<Map<*, *>>("x-foreign-keys", emptyMap<String, String>(), Map::class.java)
    } as Map<String, String>

    /**
     * A queued seed along with the context needed to report on it later. The last two fields
     * change only through copy during resolution.
     */
    private data class PendingResource(
        val key: ResourceStoreKey,
        val resource: StoredResource,
        val references: List<ResourceReference>,
        val feature: Feature,
        val scenario: Scenario,
        val operation: ResolvedResourceOperation,
        val exampleName: String,
        val missingReference: ResourceReference? = null,
        val missingReferenceDiagnosticReported: Boolean = false,
    )

    private fun reportDiagnostic(
        code: String,
        message: String,
        feature: Feature? = null,
        scenario: Scenario? = null,
        operation: ResolvedResourceOperation? = null,
        exampleName: String? = null,
    ) {
        errorSink.record(
            StatefulMockDiagnostic(
                phase = DiagnosticPhase.SEED,
                category = when {
                    code.startsWith("seed.identifier") -> DiagnosticCategory.IDENTIFIER
                    code.startsWith("seed.foreign") -> DiagnosticCategory.STATE_OPERATION
                    else -> DiagnosticCategory.SEED
                },
                diagnosticCode = code,
                message = message,
                location = exampleName,
                specificationIdentity = feature?.path,
                resourceName = operation?.resourceName,
                operationId = scenario?.operationMetadata?.operationId,
            ),
        )
    }

    /**
     * Falls back to the file's base name, then to a fixed label, so every diagnostic has an
     * example name.
     */
    private fun stubName(stub: ScenarioStub): String = stub.nameOrFileName
        ?: stub.filePath?.let(::File)?.name
        ?: "unnamed example"

    private class FilePathComparator : Comparator<ScenarioStub> {
        override fun compare(a: ScenarioStub, b: ScenarioStub): Int {
            // Stubs without a file path compare as empty strings, so two of them count as equal
            // and keep their relative order under the stable sort.
            return (a.filePath ?: "").compareTo(b.filePath ?: "")
        }
    }
}
