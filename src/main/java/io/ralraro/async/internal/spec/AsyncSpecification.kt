/*
 * A loaded AsyncAPI document: its servers, its operations (each a channel, an action, the messages
 * it carries and an optional reply) and the resolver that holds its component schemas. YAML and
 * JSON are read with Jackson; version 3 documents are Asyncapi3Specification, version 2 ones
 * Asyncapi2Specification. The companion tells whether a file is an AsyncAPI document and whether it
 * is valid, and loads one for a run in a given mode together with its externalised examples.
 */
package io.ralraro.async.internal.spec

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.channel.Asyncapi2Specification
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.feature.AsyncFeature
import io.ralraro.async.internal.message.MessageSchema
import io.ralraro.async.internal.operation.AsyncOperation
import io.ralraro.core.Dictionary
import io.ralraro.core.DoNotUseDefaultExample
import io.ralraro.core.IFeature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Resolver
import io.ralraro.core.UseDefaultExample
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

data class AsyncConfig(val observeOnly: Boolean)

abstract class AsyncSpecification(
    protected val info: SpecExecutionInfo,
    protected val root: JsonNode,
    val mode: ExecutionMode,
    val config: RalraroConfig,
) {
    /**
     * Jackson's asText on a missing node gives an empty string, so a document without an asyncapi
     * field has an empty version rather than a null one.
     */
    val version: String = root.path("asyncapi").asText()
    /**
     * The converter is handed follow, so every non-component $ref inside a schema is resolved
     * against this document's root.
     */
    private val patterns = SchemaPatterns(::follow)

    /**
     * Built on first use. Each component schema is registered as "(Name)", which is the same name
     * SchemaPatterns gives a DeferredPattern for "#/components/schemas/Name", so deferred
     * references find their target here.
     */
    val resolver: Resolver by lazy {
        Resolver(newPatterns = root.at("/components/schemas").properties().associate { (name, schema) ->
            "($name)" to patterns.toPattern(schema, "($name)")
        })
    }

    /** The externalised examples met while loading, as exchanges; they come before the plain ones. */
    internal var exampleExchanges: List<ExchangeBuilder> = emptyList()

    /**
     * Version specific; the version 3 implementation walks the document again on every call, and
     * it throws a ContractException for a channel, message or reference it cannot resolve.
     */
    abstract fun operations(): List<AsyncOperation>

    /** The servers a channel address is reachable on: those the channel names, else all servers. */
    abstract fun serversFor(channel: String): List<Server>

    fun file(): File = info.file

    /**
     * Only the observe-only flag of the execution info is carried over.
     */
    fun asyncConfig(): AsyncConfig = AsyncConfig(info.observeOnly)

    /**
     * Each call makes a new context; toMockSpec returns the same kind of context.
     */
    fun executionContext(): ExecutionContext2 = ExecutionContext2(this, mode)

    fun toMockSpec(): ExecutionContext2 = executionContext()

    /**
     * The feature is built from the file, the operations, the resolver and the mode passed in, not
     * this specification's own mode.
     */
    fun getFeature(config: RalraroConfig, externalConfig: AsyncExternalConfig, mode: ExecutionMode, silent: Boolean): IFeature =
        AsyncFeature(file(), operations(), resolver, mode)

    /** The inline message examples of the document, looked up by the name of each payload field. */
    val examples: SpecExamples get() = SpecExamples(root.findValues("examples").flatMap { it.toList() })

    fun withExamples(examples: Map<String, Value>): ExampleResolver = ExampleResolver(resolver, examples)

    /** What example generation starts from: the document's inline examples. */
    fun generatorSource(): SpecExamples = examples

    /** The resolver with generated examples; in mock mode generation prefers them. */
    fun resolverFor(examples: Map<String, Value>): Resolver = withExamples(examples).copy(mode == ExecutionMode.MOCK)

    /** One exchange per operation and message. */
    fun operationExchanges(mode: ExecutionMode): List<ExchangeBuilder> = operations().flatMap { operation ->
        operation.spec.messages.map { message ->
            val spec = operation.spec.copy(messages = listOf(message))
            // Each exchange carries a single message but the operation's whole reply. The key is
            // "<operation>.<message>", e.g. "placeOrder.OrderPlaced".
            ExchangeBuilder(spec, "${spec.name}.${message.name}", mode, file(), operation.reply)
        }
    }

    /** The exchanges a run in the given mode works with: its valid externalised examples first, then the operations'. */
    fun specificationsFor(resolver: Resolver, mode: ExecutionMode = this.mode): List<ExchangeBuilder> =
        ExternalisedExample.loadExchanges(this, mode, resolver) + operationExchanges(mode)

    /**
     * The shared resolver is used with a fixed mode, whatever mode the specification was loaded
     * in.
     */
    fun testSpecifications(): List<ExchangeBuilder> = specificationsFor(resolver, ExecutionMode.TEST)

    fun mockSpecifications(): List<ExchangeBuilder> = specificationsFor(resolver, ExecutionMode.MOCK)

    /**
     * Chases a chain of $ref nodes for at most 32 hops and returns the first node that has no
     * $ref. "#/components/messages/M" is looked up as root.at("/components/messages/M"). A ref
     * without a leading "#" or one that finds nothing throws at once. A chain still unresolved
     * after 32 hops, such as a cycle, is reported with the first ref.
     */
    protected fun follow(node: JsonNode): JsonNode {
        var current = node
        repeat(32) {
            val ref = current.path("\$ref").textValue() ?: return current
            if (!ref.startsWith("#")) throw ContractException("Only references inside the document are supported, found '$ref' in ${file().path}")
            current = root.at(ref.removePrefix("#")).takeUnless { it.isMissingNode }
                ?: throw ContractException("Reference '$ref' in ${file().path} points at nothing")
        }
        throw ContractException("Reference cycle at ${node.path("\$ref").asText()} in ${file().path}")
    }

    /**
     * The name comes from the message's own name field, else the last segment of the original
     * node's $ref, else the fallback. A multi-format schema object, one that has both schemaFormat
     * and schema, is unwrapped to its inner schema. A missing payload becomes AnythingPattern,
     * while missing headers stay null.
     */
    protected fun message(node: JsonNode, fallbackName: String): MessageSchema {
        val message = follow(node)
        fun schema(part: JsonNode): Pattern? = part.takeUnless { it.isMissingNode || it.isNull }
            ?.let { follow(it) }?.let { if (it.has("schemaFormat") && it.has("schema")) it["schema"] else it }
            ?.let { patterns.toPattern(it) }
        return MessageSchema(
            name = message.path("name").textValue() ?: node.path("\$ref").textValue()?.substringAfterLast('/') ?: fallbackName,
            payloadPattern = schema(message.path("payload")) ?: io.ralraro.core.pattern.AnythingPattern,
            headersPattern = schema(message.path("headers")),
            examples = message.path("examples").map { it.path("payload").asValue() },
        )
    }

    protected fun serverOf(name: String, node: JsonNode): Server {
        val server = follow(node)
        val host = server.path("host").textValue() ?: server.path("url").asText()
        return Server(name, host.substringAfter("://").trimEnd('/'), server.path("protocol").asText())
    }

    /** The problems that keep the document from being run; empty when it is valid. */
    fun problems(): List<String> = buildList {
        // A blank title or version counts as missing.
        if (root.path("info").path("title").textValue().isNullOrBlank()) add("info.title is missing")
        if (root.path("info").path("version").textValue().isNullOrBlank()) add("info.version is missing")
        // Generating every payload forces component references through the resolver, so a broken
        // schema shows up here. The try wraps the whole loop, so only the first failure is
        // recorded.
        try {
            operations().forEach { operation -> resolver.let { r -> operation.messages().forEach { it.payloadPattern.generate(r) } } }
        } catch (e: Exception) {
            add(e.message ?: e.toString())
        }
    }

    companion object {
        private val extensions = setOf("yaml", "yml", "json")

        /**
         * Returns null for a non-file, for an extension other than yaml, yml or json, for a parse
         * failure, or when the root is not an object.
         */
        private fun readRoot(file: File): JsonNode? =
            if (file.isFile && file.extension.lowercase() in extensions) runCatching { yamlMapper.readTree(file) }.getOrNull()?.takeIf { it.isObject } else null

        /** strict: the document must also load; otherwise an asyncapi version field is enough. */
        fun isAsyncSpec(file: File, strict: Boolean = true): Boolean {
            val root = readRoot(file) ?: return false
            if (!root.path("asyncapi").isTextual) return false
            // In non-strict mode a textual asyncapi field is enough. In strict mode the document
            // must also build and list its operations in NONE mode.
            return !strict || runCatching { create(SpecExecutionInfo.from(file), ExecutionMode.NONE).operations() }.isSuccess
        }

        /**
         * The debug line is written only for files with a supported extension that fail the check.
         */
        fun isCompatibleFile(file: File, silent: Boolean): Boolean =
            isAsyncSpec(file, strict = false).also { if (!it && !silent && file.isFile && file.extension.lowercase() in extensions) debug("${file.path} is not an AsyncAPI specification") }

        fun supports(file: File, logErrors: Boolean): Boolean = isCompatibleFile(file, silent = !logErrors)

        /**
         * The version must equal the document's field exactly. An exception from loading becomes
         * the single problem reported.
         */
        fun isSpecValidForVersion(version: String, file: File, mode: ExecutionMode, logErrors: Boolean): Boolean {
            val root = readRoot(file) ?: return false
            if (root.path("asyncapi").asText() != version) return false
            val problems = runCatching { create(SpecExecutionInfo.from(file), mode).problems() }.getOrElse { listOf(it.message ?: it.toString()) }
            if (logErrors) problems.forEach { consoleLogWithTag("${file.path}: $it", mode) }
            return problems.isEmpty()
        }

        fun loadFeature(info: SpecExecutionInfo, mode: ExecutionMode): AsyncSpecification = create(info, mode)

        /**
         * The class is chosen by major version: "3.0.0" loads Asyncapi3Specification, "2.6.0"
         * loads Asyncapi2Specification, and "1.2.0" throws.
         */
        fun create(info: SpecExecutionInfo, mode: ExecutionMode, config: RalraroConfig = loadRalraroConfigIfAvailableElseDefault()): AsyncSpecification {
            val root = readRoot(info.file) ?: throw ContractException("${info.file.path} is not a readable AsyncAPI document")
            val version = root.path("asyncapi").asText()
            val specification = when {
                version.startsWith("3.") -> Asyncapi3Specification(info, root, mode, config)
                version.startsWith("2.") -> Asyncapi2Specification(info, root, mode, config)
                else -> throw ContractException("Unsupported AsyncAPI version '$version' in ${info.file.path}")
            }
            // In NONE mode externalised examples are not loaded, so the isAsyncSpec check never
            // touches them.
            if (mode != ExecutionMode.NONE) specification.exampleExchanges = ExternalisedExample.loadExchanges(specification, mode)
            return specification
        }

        private fun debug(message: String) = io.ralraro.core.log.logger.debug(message)
    }
}

/** Generates the example values of a document from its inline examples. */
object ExampleGenerator {
    fun generate(source: SpecExamples): Map<String, Value> = source.generate()
}

/** Inline example payloads of a document. */
class SpecExamples(private val payloads: List<JsonNode>) {
    /**
     * Each example's payload is used when present, else the example node itself. Non-object values
     * are dropped and keys are merged, with later duplicates winning: {id:1} and {id:2,name:"a"}
     * give id=2 and name="a".
     */
    fun generate(): Map<String, Value> = payloads.map { it.path("payload").takeUnless(JsonNode::isMissingNode) ?: it }
        .map { it.asValue() }.filterIsInstance<JSONObjectValue>().flatMap { it.jsonObject.entries }
        .associate { it.key to it.value }
}

/** The resolver of a document with its examples; in mock mode generation prefers the examples. */
class ExampleResolver(private val resolver: Resolver, private val examples: Map<String, Value>) {
    /**
     * In mock mode the examples become the dictionary and default examples are used. Otherwise the
     * dictionary is left as it is and default examples are turned off.
     */
    fun copy(mockMode: Boolean): Resolver = if (mockMode) {
        resolver.copy(dictionary = Dictionary.from(examples), defaultExampleResolver = UseDefaultExample)
    } else {
        resolver.copy(defaultExampleResolver = DoNotUseDefaultExample)
    }
}

class Asyncapi3Specification(info: SpecExecutionInfo, root: JsonNode, mode: ExecutionMode, config: RalraroConfig) :
    AsyncSpecification(info, root, mode, config) {
    override fun operations(): List<AsyncOperation> = root.path("operations").properties().map { (name, node) ->
        val operation = follow(node)
        val (address, channel) = channel(operation.path("channel"), name)
        // A reply counts only when it names a channel; a reply without one is dropped.
        val reply = operation.get("reply")?.let { follow(it) }?.takeIf { it.has("channel") }?.let { reply ->
            val (replyAddress, replyChannel) = channel(reply.path("channel"), "$name reply")
            Triple(replyAddress, messages(reply.path("messages"), replyChannel, "$name reply"), replyChannel)
        }
        AsyncOperation.of(
            name, operation.path("action").asText(), address, messages(operation.path("messages"), channel, name),
            reply?.let { it.first to it.second }, file(),
        )
    }

    /**
     * The address is the channel's address field, else the last segment of the $ref that led to
     * it. A missing channel reference throws.
     */
    private fun channel(ref: JsonNode, owner: String): Pair<String, JsonNode> {
        if (ref.isMissingNode) throw ContractException("Operation '$owner' names no channel")
        val channel = follow(ref)
        val key = ref.path("\$ref").asText().substringAfterLast('/')
        return (channel.path("address").textValue() ?: key) to channel
    }

    private fun messages(refs: JsonNode, channel: JsonNode, owner: String): List<MessageSchema> {
        // The operation's own non-empty messages array wins; otherwise every message of the
        // channel is used. An empty result throws.
        val nodes = refs.takeIf { it.isArray && it.size() > 0 }?.toList() ?: channel.path("messages").map { it }
        if (nodes.isEmpty()) throw ContractException("Operation '$owner' carries no message")
        return nodes.map { message(it, owner) }
    }

    /**
     * A channel is matched first by its address, then by its key under channels. Servers the
     * channel lists are named by their $ref's last segment; when it lists none, every root server
     * is returned.
     */
    override fun serversFor(channel: String): List<Server> {
        val node = root.path("channels").firstOrNull { (follow(it).path("address").textValue()) == channel }
            ?: root.path("channels").properties().firstOrNull { it.key == channel }?.value
        val named = node?.let { follow(it) }?.path("servers")?.map { ref -> serverOf(ref.path("\$ref").asText().substringAfterLast('/'), ref) }
        return named?.takeIf { it.isNotEmpty() } ?: root.path("servers").properties().map { (name, server) -> serverOf(name, server) }
    }
}
