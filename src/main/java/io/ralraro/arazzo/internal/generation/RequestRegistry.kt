/*
 * Collects the requests that workflow steps depend on and turns them into named patterns plus the
 * argument bindings that fill them. Every method returns a new copy of the registry, so callers
 * must chain the results: add requests or example rows, apply output selections, then call
 * resolve. Requests are grouped into buckets by their source key, and each bucket holds a name and
 * the callbacks that produce bindings from a response row. Output selections add bindings right
 * away and re-key existing buckets against the new pattern entries, so the order of calls changes
 * which buckets end up joined.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.matching.ParameterRequest
import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.arazzo.internal.matching.PatternSource
import io.ralraro.arazzo.internal.matching.RequestKey
import io.ralraro.arazzo.internal.matching.ResolvableSource
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.arazzo.internal.output.ValidatedWorkflowOutputSelection
import io.ralraro.arazzo.internal.mutation.visitor.DefaultOutputVisitor
import io.ralraro.arazzo.internal.mutation.visitor.MergeMode
import io.ralraro.arazzo.internal.mutation.visitor.MutationVisitor
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withPatternDelimiters

/**
 * The visitor flattens output patterns into field paths. By default it uses FLATTEN merge mode,
 * and selectedOutputMutations build up across applyOutputSelections calls.
 */
internal data class RequestRegistry(private val resolver: Resolver, private val requests: Map<RequestKey, RequestBucket> = emptyMap(), private val selectedOutputMutations: List<ArgumentBinding> = emptyList(), private val selectionsByStep: Map<String, List<ValidatedWorkflowOutputSelection>> = emptyMap(), private val visitor: MutationVisitor = MutationVisitor(DefaultOutputVisitor(), MergeMode.FLATTEN)) {
    private val merger = MutationMerger()

    fun addRequest(name: String, pattern: Pattern, fn: (ResponseValue) -> Result<ArgumentBinding>): RequestRegistry = addRequestFromSource(name = name, source = PatternSource.of(pattern, resolver), fn = fn)

    /**
     * When a request with the same source key already exists, the callback is appended to that
     * bucket and the bucket's name is replaced by the newest name. Otherwise a new single-callback
     * bucket is stored.
     */
    fun addRequestFromSource(name: String, source: PatternSource, fn: (ResponseValue) -> Result<ArgumentBinding>): RequestRegistry {
        val key = RequestKey.SourceKey(source)
        if (key in requests) {
            val updatedBucket = requests.getValue(key).run { copy(functions + fn, name) }
            return copy(requests = requests + (key to updatedBucket))
        }

        val bucket = RequestBucket(functions = listOf(fn), name = name)
        return copy(requests = requests + (key to bucket))
    }

    /**
     * Rows are added in order, so a later row with the same source joins the earlier row's bucket
     * and sets its name.
     */
    fun addSteps(name: String, rows: List<ExampleRow>): RequestRegistry {
        return rows.fold(this) { registry, row -> registry.addStep(name, row) }
    }

    /**
     * Empty keys return this registry unchanged. Newly built selections become request calls,
     * while the selections merged with those already recorded for stepId become immediate
     * bindings. The step id is attached as a request name only when inlineOutputs is true.
     */
    fun applyOutputSelections(stepId: String, inlineOutputs: Boolean, outputsPrefix: String, entries: List<OutputSelection>, requestedOutputNames: Set<String> = emptySet()): RequestRegistry {
        if (entries.isEmpty()) return this

        val selectionsToAdd = buildParameters(entries, outputsPrefix)
        val existingSelections = selectionsByStep[stepId].orEmpty()
        val mergedSelections = merger.merge(stepId, existingSelections, selectionsToAdd)
        val allSelections = selectionsToAdd + mergedSelections
        // Both new and merged selections get an expression, so values.getValue can find every
        // keyPath used below. If two selections share a keyPath, associate keeps the last one.
        val flattenedRequests = allSelections.associate { it.keyPath to ExpressionHelper.toExpression(it.keyPath) }
        val values = Request(flattenedRequests, requestedOutputNames).resolveAll()
        val names = if (inlineOutputs) listOf(stepId) else emptyList()
        val calls = selectionsToAdd.toRequestCalls(values, outputsPrefix, names)
        val results = toResults(outputsPrefix, names, mergedSelections, values)
        return copy(selectedOutputMutations = selectedOutputMutations + results).mergeCalls(calls)
    }

    /**
     * For a key whose prefix is "body", a field path of "body.id" with matchingRoot "res" gives a
     * matchingPath of joinPath("res", "id"), because both the prefix and the leading dot are
     * stripped. Without a matchingRoot, matchingPath stays null.
     */
    private fun buildParameters(keys: List<OutputSelection>, prefix: String): List<FlattenedOutput> {
        return keys.flatMap { key ->
            visitor.resolveFields(key.pattern, key.resolver, key.name).map { (keyPath, parameter) ->
                val matchingPath = key.key?.let { matchingRoot ->
                    ExpressionHelper.joinPath(matchingRoot, keyPath.removePrefix(key.name).removePrefix("."))
                }
                FlattenedOutput(keyPath = ExpressionHelper.joinPath(key.sourceName, keyPath.removePrefix(prefix).removePrefix(".")), pattern = parameter.pattern, resolver = key.resolver, isOptional = parameter.isOptional, matchingPath = matchingPath, callBack = key.result)
            }
        }
    }

    private fun List<FlattenedOutput>.toRequestCalls(values: Map<String, String>, prefix: String, names: List<String>): List<PatternEntry> {
        return map {
            // A matching path that equals the key path is dropped, so null means the entry matches
            // on its own key path.
            val matchingPath = it.matchingPath?.takeUnless { path -> path == it.keyPath }
            PatternEntry(keyPath = it.keyPath, outputReference = ExpressionHelper.joinPath(prefix, values.getValue(it.keyPath)), pattern = it.pattern, isOptional = it.isOptional, callback = it.callBack, resolver = it.resolver, matchingPath = matchingPath, asyncDep = names)
        }
    }

    /**
     * Each output is bound at once, and any binding failure is thrown through getOrThrow.
     * additionalProperties are not preferred for these entries.
     */
    private fun toResults(prefix: String, names: List<String>, outputs: List<FlattenedOutput>, values: Map<String, String>): List<ArgumentBinding> {
        return outputs.map {
            val entry = PatternEntry(keyPath = it.keyPath, outputReference = ExpressionHelper.joinPath(prefix, values.getValue(it.keyPath)), pattern = it.pattern, isOptional = it.isOptional, callback = it.callBack, resolver = it.resolver, asyncDep = names, requiresOptionalPresenceGuard = false)
            entry.callback(entry).getOrThrow()
        }
    }

    /**
     * Every bucket reachable for name is rendered as a row under "name.bucketName". The row's own
     * entries are bound first, then the bucket callbacks are applied to that row. Sources that
     * give no pattern add no named pattern, but they still add bindings. Output-selection bindings
     * come before all of these.
     */
    fun resolve(name: String, names: List<String> = emptyList()): Pair<Map<String, Pattern>, List<ArgumentBinding>> {
        val allRequestNames = FallbackInputResolver.resolve(name, requests, names)
        val resolvedRequests = allRequestNames.mapNotNull { (source, bucket) -> source.toPattern(resolver)?.let { bucket.name to it } }
        val argumentValues = allRequestNames.flatMap { (source, bucket) ->
            val row = source.toRow(ExpressionHelper.joinPath(name, bucket.name))
            val rowValues = row.entries.map { it.callback(it).getOrThrow() }
            val functionValues = bucket.functions.map { fn -> fn(row).getOrThrow() }
            rowValues + functionValues
        }
        val allArguments = selectedOutputMutations + argumentValues
        // Patterns sharing a name are combined: a no-body pattern is replaced, JSON objects are merged
        val finalRequests = resolvedRequests.fold(emptyMap<String, Pattern>()) { acc, (name, pattern) ->
            if (!acc.containsKey(name)) return@fold acc + (name to pattern)

            // A no-body pattern is replaced by the incoming pattern. For two JSON objects, a key
            // present in both takes the later pattern. Any other pair throws, including a JSON
            // object followed by a no-body pattern.
            when (val current = acc.getValue(name)) {
                is NoBodyPattern -> acc + (name to pattern)
                is JSONObjectPattern if pattern is JSONObjectPattern -> acc + (name to current.copy(pattern = current.pattern + pattern.pattern))
                else -> throw UnsupportedOperationException("""
            Cannot combine pattern of type ${current.typeAlias ?: current.typeName} with ${pattern.typeAlias ?: pattern.typeName}
            """.trimIndent())
            }
        }

        return Pair(finalRequests, allArguments)
    }

    /**
     * This mirrors the binding part of resolve for every bucket. The row path is built by plain
     * concatenation as "prefix.bucketName".
     */
    private fun collectPrefixedResults(prefix: String): List<ArgumentBinding> {
        return requests.flatMap { (key, bucket) ->
            val bindings = key.toSource().toRow("$prefix.${bucket.name}").run {
                entries.map { it.callback(it).getOrThrow() } + bucket.functions.map { it(this).getOrThrow() }
            }
            bindings
        }
    }

    // Re-keys every bucket against each call; buckets that land on the same key get their functions joined
    private fun mergeCalls(calls: List<PatternEntry>): RequestRegistry {
        // Calls are applied one after another, so each call sees the keys produced by the previous
        // one. LinkedHashMap keeps the original bucket order.
        return calls.fold(this) { acc, call ->
            val merged = LinkedHashMap<RequestKey, RequestBucket>()
            for ((key, bucket) in acc.requests) {
                val matchedKey = key.toSource().matchRequest(call, resolver)
                val prevBucket = merged[matchedKey]
                // On a collision, the earlier bucket's callbacks come first, and the later
                // bucket's name is kept.
                merged[matchedKey] = if (prevBucket == null) bucket else bucket.copy(functions = prevBucket.functions + bucket.functions)
            }
            acc.copy(requests = merged)
        }
    }

    private fun addStep(name: String, row: ExampleRow): RequestRegistry {
        // Values that can resolve themselves supply their own source. Any other value is parsed
        // together with its expression, and its resolver's lookup path is set to the expression
        // wrapped in pattern delimiters.
        val source = if (row.value is ResolvableSource) row.value.toSource(resolver) else ParameterRequest(key = row.name, request = PatternSource.of(pattern = ParsedPattern(row.expression, row.value), resolver = resolver.updateLookupPath(withPatternDelimiters(row.expression))))
        return addRequestFromSource(name, source, row.transform)
    }
}
