/*
 * An example kept in its own JSON file beside a specification: an "id", a "name", and the message
 * the described application receives ("receive") and/or the one it sends ("send"), each with an
 * optional "channel", "headers" and a "payload". A receive-and-send example is a request with its
 * reply; a send-only example is a message the application emits. An example becomes an exchange of
 * the operation it fits, narrowed so that only its own message matches and its own reply answers.
 */
package io.ralraro.async.example

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.exchange.model.ExchangeSpec
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.internal.operation.AsyncOperation
import io.ralraro.async.internal.operation.exchange.ChannelAction
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.async.internal.spec.asValue
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.Value
import java.io.File

/** One message of an example: what the described application does with it ("receive" or "send"), on which channel. */
data class ExternalisedExampleOperation(val action: ChannelAction, val channel: String?, val headers: Map<String, String>, val payload: Value)

/**
 * A parse issue is a plain message: a key whose value has the wrong shape, a root that is not an
 * object, or an example with neither message.
 */
typealias ExternalisedExampleParseIssue = String

/** What reading an example file gives: the example's name and messages, the example when it has no issues, and its issues. */
data class ExternalisedExampleFileResult(
    val name: String,
    val operations: List<ExternalisedExampleOperation>,
    val example: ExternalisedExample?,
    val parseIssues: List<ExternalisedExampleParseIssue>,
)

/**
 * As a data class, two examples are equal only when id, name, file and both messages are equal.
 * The forced importability check relies on this when it compares a fresh parse of the file with
 * this instance.
 */
data class ExternalisedExample(
    val id: String?,
    val name: String,
    val file: File?,
    val receive: ExternalisedExampleOperation?,
    val send: ExternalisedExampleOperation?,
) {
    /**
     * Whether the example can be imported into its specification: each message must name its
     * channel. A forced check also reads the example's file again and fails when it no longer
     * holds this example.
     */
    fun importability(forceCheck: Boolean): Result {
        // Receive is checked before send, so a receive message without a channel is the one
        // reported. An example with neither message passes this step.
        listOfNotNull(receive, send).firstOrNull { it.channel == null }?.let {
            return Result.Failure("The ${it.action.value} message names no channel", breadCrumb = name)
        }
        // The file is parsed again in ExecutionMode.NONE. A deleted file, one whose content
        // changed, or one that now has parse issues (and so gives a null example) all fail.
        // Without forceCheck, or with no file, only the channel rule applies.
        if (forceCheck && file != null && (!file.isFile || parseExample(file.readText(), file, ExecutionMode.NONE).example != this)) {
            return Result.Failure("${file.path} no longer holds this example", breadCrumb = name)
        }
        return Result.Success()
    }

    companion object {
        /**
         * Any failure to read the text, or a root that is not an object, ends the parse at once
         * with a single issue and no messages. The name falls back to the file name without its
         * extension, so orders-ok.json gives orders-ok; with no file it falls back to "example".
         */
        fun parseExample(string: String, exampleFile: File?, executionMode: ExecutionMode): ExternalisedExampleFileResult {
            val fallbackName = exampleFile?.nameWithoutExtension ?: "example"
            val root = runCatching { yamlMapper.readTree(string) }.getOrNull()
            if (root == null || !root.isObject) return ExternalisedExampleFileResult(fallbackName, emptyList(), null, listOf("The example is not a JSON object"))
            val issues = mutableListOf<String>()
            // An absent key gives null and no issue, while a key that is present but not an object
            // gives null and an issue. A non-object "headers" adds an issue, yet the operation is
            // still built. Header values that are not text keep their JSON form, so 5 becomes "5".
            // A missing payload becomes NullValue, and a missing or non-text channel is null.
            fun part(key: String): ExternalisedExampleOperation? {
                val node = root.get(key) ?: return null
                if (!node.isObject) return null.also { issues += "\"$key\" must be an object" }
                val headers = node.path("headers")
                if (!headers.isMissingNode && !headers.isObject) issues += "\"$key.headers\" must be an object"
                return ExternalisedExampleOperation(
                    ChannelAction.from(key, key),
                    node.path("channel").textValue(),
                    headers.properties().associate { (name, value) -> name to (if (value.isTextual) value.asText() else value.toString()) },
                    node.path("payload").let { if (it.isMissingNode) io.ralraro.core.value.NullValue else it.asValue() },
                )
            }
            val receive = part("receive")
            val send = part("send")
            // This issue is added only when no other issue was raised, so a malformed "receive" on
            // its own is reported once, not twice.
            if (receive == null && send == null && issues.isEmpty()) issues += "The example has neither \"receive\" nor \"send\""
            val name = root.path("name").textValue() ?: fallbackName
            // The messages come back, receive first, even when there are issues; the example
            // itself exists only when there are none.
            return ExternalisedExampleFileResult(
                name, listOfNotNull(receive, send),
                ExternalisedExample(root.path("id").textValue(), name, exampleFile, receive, send).takeIf { issues.isEmpty() }, issues
            )
        }

        /**
         * The first message present decides the action: receive if given, else send. Operations
         * with that action are candidates when the message names no channel or names theirs.
         * Candidates are tried in order, and the first without failures is returned straight away,
         * so later ones are never tried. Otherwise the failures of every candidate are gathered
         * under the example's name.
         */
        fun validatedOperationExchangeForExample(
            resolver: Resolver,
            mode: ExecutionMode,
            namedOperations: List<AsyncOperation>,
            namedExample: ExternalisedExample,
            strict: Boolean,
        ): ReturnValue<ExchangeBuilder> {
            val first = namedExample.receive ?: namedExample.send ?: return HasFailure(Result.Failure("The example has no message"))
            val action = if (namedExample.receive != null) ChannelAction.RECEIVE else ChannelAction.SEND
            // For example, a receive message on "orders" against receive operations on "orders"
            // and "refunds" leaves one candidate; without a channel, both are candidates.
            val candidates = namedOperations.filter { it.spec.action == action && (first.channel == null || first.channel == it.spec.channelName) }
            if (candidates.isEmpty()) {
                return HasFailure(Result.Failure("No ${action.value} operation works on channel '${first.channel}'", breadCrumb = namedExample.name))
            }
            val failures = candidates.map { operation ->
                val request = narrow(operation.spec, first, namedExample, resolver, namedExample.send.takeIf { action == ChannelAction.RECEIVE })
                // There are three cases. A receive example with a send message must fit the
                // operation's reply, and it fails when the operation has none. A receive example
                // without a send message fails only in strict mode, and only when the operation
                // has a reply. In every other case, including all send examples, the operation's
                // reply spec is kept as it is, or null.
                val reply = namedExample.send.takeIf { action == ChannelAction.RECEIVE }?.let { sent ->
                    operation.reply?.let { narrow(it, sent, namedExample, resolver, null) }
                        ?: ReturnValueOrFailure(null, Result.Failure("Operation '${operation.name}' has no reply", breadCrumb = "send"))
                } ?: if (strict && operation.reply != null && action == ChannelAction.RECEIVE) {
                    ReturnValueOrFailure(null, Result.Failure("The example gives no reply to operation '${operation.name}'", breadCrumb = "send"))
                } else ReturnValueOrFailure(operation.reply, null)
                // The request failure is labelled "receive" or "send" after the example's action;
                // a reply failure already carries "send".
                val failure = listOfNotNull(request.failure?.breadCrumb(if (action == ChannelAction.RECEIVE) "receive" else "send"), reply.failure)
                if (failure.isEmpty()) {
                    // request.spec is set whenever the request has no failure, because narrow sets
                    // exactly one of the two. The exchange is named by the example's id, else by
                    // its name.
                    return HasValue(ExchangeBuilder(request.spec!!, namedExample.id ?: namedExample.name, mode, operation.file, reply.spec))
                }
                // This labelled failure becomes the candidate's entry in the list; the return
                // above leaves the whole method early.
                Result.Failure.fromFailures(failure).breadCrumb(operation.name)
            }
            return HasFailure(Result.Failure.fromFailures(failures).breadCrumb(namedExample.name))
        }

        /**
         * narrow sets exactly one of the two fields; the fallback reply branch may hold a null
         * spec with no failure.
         */
        private class ReturnValueOrFailure(val spec: ExchangeSpec?, val failure: Result.Failure?)

        /**
         * The example part becomes a message on the spec's channel and is tried against the spec's
         * messages in order. The first that matches is narrowed to the example's headers, payload
         * and any reply payload, and it becomes the copy's only message; the copy also records the
         * example. When none matches, every message's failure is combined.
         */
        private fun narrow(spec: ExchangeSpec, part: ExternalisedExampleOperation, example: ExternalisedExample, resolver: Resolver, reply: ExternalisedExampleOperation?): ReturnValueOrFailure {
            val message = AsyncMessage(spec.channelName, part.headers, part.payload, id = example.id.orEmpty())
            val results = spec.messages.map { it.matches(message, resolver) }
            val index = results.indexOfFirst { it is Result.Success }
            if (index < 0) return ReturnValueOrFailure(null, Result.Failure.fromFailures(results.filterIsInstance<Result.Failure>()))
            val narrowed = spec.messages[index].forExample(part.headers, part.payload, reply?.payload)
            return ReturnValueOrFailure(spec.copy(messages = listOf(narrowed), exampleId = example.id, example = message), null)
        }

        /** The example files of a specification: its example folders, and in mock mode those of the --examples option. */
        fun getCandidateExampleFiles(
            specificationPath: File,
            executionMode: ExecutionMode,
            ralraroConfig: RalraroConfig = loadRalraroConfigIfAvailableElseDefault(),
        ): List<File> {
            // Extra folders come only in mock mode, from a comma-separated system property; blank
            // entries are dropped, so "a,,b" gives folders a and b.
            val extra = if (executionMode == ExecutionMode.MOCK) System.getProperty("RALRARO_KAFKA_EXAMPLES_DIR").orEmpty().split(",").filter { it.isNotBlank() }.map(::File) else emptyList()
            // Paths that are not folders are skipped. Each folder is walked recursively and its
            // .json files are sorted within that folder. A file reached through two folders is
            // kept once, at its first place, by canonical path.
            return (ExampleModule(ralraroConfig).getExamplesDirPaths(specificationPath) + extra)
                .filter { it.isDirectory }
                .flatMap { directory -> directory.walk().filter { it.isFile && it.extension == "json" }.sorted().toList() }
                .distinctBy { it.canonicalPath }
        }

        /**
         * A file with parse issues fails with those issues, one per line. Otherwise the example
         * must fit an operation non-strictly, so a receive example that omits the reply is
         * accepted.
         */
        fun validateFile(specification: AsyncSpecification, file: File): Result {
            val parsed = parseExample(file.readText(), file, specification.mode)
            val example = parsed.example ?: return Result.Failure(parsed.parseIssues.joinToString(System.lineSeparator()))
            return when (val exchange = validatedOperationExchangeForExample(specification.resolver, specification.mode, specification.operations(), example, strict = false)) {
                is HasValue -> Result.Success()
                else -> (exchange as io.ralraro.core.pattern.ReturnFailure).toFailure()
            }
        }

        /** The valid examples of a specification as exchanges; an example for another specification's channels is passed over. */
        internal fun loadExchanges(specification: AsyncSpecification, mode: ExecutionMode, resolver: Resolver = specification.resolver): List<ExchangeBuilder> {
            val operations = specification.operations()
            // Reply channels count as well, so an example on a reply channel is not passed over
            // here.
            val channels = operations.flatMap { listOfNotNull(it.spec.channelName, it.reply?.channelName) }.toSet()
            return getCandidateExampleFiles(specification.file(), mode, specification.config).mapNotNull { file ->
                val parsed = parseExample(file.readText(), file, mode)
                val example = parsed.example ?: return@mapNotNull null.also { logger.debug("Skipping example ${file.path}: ${parsed.parseIssues.joinToString()}") }
                // Only the first message's channel decides whether the example belongs to this
                // specification. An example without a channel goes on to matching.
                val channel = (example.receive ?: example.send)?.channel
                if (channel != null && channel !in channels) return@mapNotNull null
                // Unparsable files are only logged at debug level, while examples that parse but
                // fit no operation are reported on the console.
                when (val exchange = validatedOperationExchangeForExample(resolver, mode, operations, example, strict = false)) {
                    is HasValue -> exchange.value
                    else -> null.also { consoleLogWithTag("Skipping invalid example ${file.path}: ${(exchange as io.ralraro.core.pattern.ReturnFailure).toFailure().reportString()}", mode) }
                }
            }
        }
    }
}
