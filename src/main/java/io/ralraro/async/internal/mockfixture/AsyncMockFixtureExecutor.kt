/*
 * Runs one mock example from an AsyncAPI specification as a fixture. It finds the example file by
 * id, merges the request overrides into its JSON, and validates the result against the spec's
 * operations. It then sends the message through an AsyncClient and returns it as a plain map.
 * execute moves the blocking work onto the IO dispatcher. Each call builds its own specification,
 * resolver and client, so calls share no state.
 */
package io.ralraro.async.internal.mockfixture

import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.client.AsyncClient
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.internal.operation.exchange.ChannelAction
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.async.internal.channel.Asyncapi2Specification
import io.ralraro.async.internal.spec.Asyncapi3Specification
import io.ralraro.async.internal.runner.TimeoutConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.toFailure
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.internal.fixture.mock.MockFixtureExecutor
import io.ralraro.enterprise.internal.fixture.mock.MockFixtureRequest
import io.ralraro.enterprise.internal.fixture.mock.MockFixtureResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.File
import java.util.concurrent.CancellationException

class AsyncMockFixtureExecutor : MockFixtureExecutor {
    /**
     * The check runs without logging errors, so probing files that are not AsyncAPI specs prints
     * nothing.
     */
    override fun isSupported(specification: File): Boolean =
        AsyncSpecification.supports(specification, logErrors = false)

    override suspend fun execute(request: MockFixtureRequest): MockFixtureResult =
        try {
            runInterruptible(Dispatchers.IO) { runMockExample(request) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Exception) {
            MockFixtureResult.Failure(throwable.toFailure().breadCrumb(request.exampleId))
        }

    private fun runMockExample(request: MockFixtureRequest): MockFixtureResult {
        val executionMode = ExecutionMode.MOCK
        val sourceSpecification = AsyncSpecification.create(
            SpecExecutionInfo.from(request.specificationFile),
            executionMode,
            request.config
        )
        // Examples generated from the specification are attached to the resolver, and mock mode is
        // switched on, before the exchange is validated and messages are generated.
        val resolver = sourceSpecification
            .withExamples(sourceSpecification.examples.generate())
            .copy(mockMode = true)
        val exchange = buildExchange(request, sourceSpecification, resolver)

        // Only an exchange whose operation sends can be run here; a receive-first example fails
        // without opening a client.
        if (exchange.spec.action != ChannelAction.SEND) {
            return MockFixtureResult.Failure(
                Result.Failure("Mock example '${request.exampleId}' must start with a send operation")
            )
        }

        val requestMessage = exchange.spec.toMessage(resolver)
        val client = AsyncClient.create(
            spec = exchange.spec,
            timeoutConfig = TimeoutConfig(),
            resolver = resolver,
            specification = sourceSpecification,
            executionMode = ExecutionMode.MOCK,
            externalConfiguration = AsyncExternalConfig(),
            ralraroConfig = request.config,
        )

        // The reply is cleared from the exchange so the client only sends, and use closes the
        // client even when execute throws.
        val result = client.use { testClient ->
            testClient.execute(exchange.spec, exchange.copy(reply = null), requestMessage)
        }
        (result.result as? Result.Failure)?.let { failure ->
            return MockFixtureResult.Failure(failure.breadCrumb(request.exampleId), retryable = true)
        }
        // When the client returns no response message, the sent request message is reported
        // instead.
        return MockFixtureResult.Success(
            entry = buildMessageMap(result.responseMessage ?: requestMessage, exchange, resolver)
        )
    }

    private fun buildExchange(
        request: MockFixtureRequest,
        specification: AsyncSpecification,
        resolver: Resolver,
    ): ExchangeBuilder {
        val (exampleFile, exampleJson) = findExampleFile(request)
        // Overrides are applied to the raw JSON before parsing, so the merged document, not the
        // file alone, is what gets parsed and validated.
        val mergedJson = mergeJson(exampleJson, request.exampleOverrides)
        val parsed = ExternalisedExample.parseExample(
            string = mergedJson.toStringLiteral(),
            exampleFile = exampleFile,
            executionMode = ExecutionMode.MOCK
        )
        val example = parsed.example ?: throw ContractException(
            "Invalid mock example '${request.exampleId}': ${parsed.parseIssues.joinToString()}"
        )
        // Only these two specification types supply operations; any other version is rejected.
        val namedOperations = when (specification) {
            is Asyncapi2Specification -> specification.operations()
            is Asyncapi3Specification -> specification.operations()
            else -> throw ContractException("Unsupported AsyncAPI version '${specification.version}'")
        }
        // strict is true only when the config returns exactly true for this file; null counts as
        // not strict.
        return ExternalisedExample.validatedOperationExchangeForExample(
            resolver = resolver,
            mode = ExecutionMode.MOCK,
            namedOperations = namedOperations,
            namedExample = example,
            strict = request.config.getStubStrictMode(request.specificationFile) == true
        ).unwrapOrContractException()
    }

    private fun findExampleFile(request: MockFixtureRequest): Pair<File, JSONObjectValue> {
        // Files are de-duplicated by canonical path so one file reached by two paths counts once;
        // take(2) on the lazy sequence stops scanning once a second match shows the id is
        // ambiguous.
        val matches = ExternalisedExample.getCandidateExampleFiles(
            specificationPath = request.specificationFile,
            executionMode = ExecutionMode.MOCK,
            ralraroConfig = request.config
        ).asSequence()
            .distinctBy { it.canonicalFile }
            .mapNotNull { file -> matchExampleFile(request, file) }
            .take(2)
            .toList()

        return when (matches.size) {
            0 -> throw ContractException(
                "No mock example with ID '${request.exampleId}' for mock '${request.mockId}' " +
                    "in '${request.specificationFile.path}'"
            )
            1 -> matches.single()
            else -> throw ContractException(
                "Multiple mock examples with ID '${request.exampleId}' in '${request.specificationFile.path}'"
            )
        }
    }

    // Returns the file and its JSON when it parses and its "id" matches the requested example.
    private fun matchExampleFile(
        request: MockFixtureRequest,
        file: File
    ): Pair<File, JSONObjectValue>? {
        // Unreadable files and files that are not JSON objects are skipped rather than failing the
        // lookup.
        val json = runCatching { parsedJSONObject(file.readText()) }.getOrNull() ?: return null
        return json.takeIf { it.jsonObject["id"] == StringValue(request.exampleId) }
            ?.let { file to it }
    }

    // Deep-merges overrides into base: nested objects are merged, any other value is replaced.
    private fun mergeJson(base: JSONObjectValue, overrides: JSONObjectValue): JSONObjectValue =
        JSONObjectValue(
            base.jsonObject.mapValues { (fieldName, value) -> overrides.jsonObject[fieldName]?.let { value.merge(it) } ?: value }
                    + overrides.jsonObject.filterKeys { it !in base.jsonObject },
        )

    /**
     * For example, base {"a":{"x":1,"y":2},"b":3} with overrides {"a":{"y":5},"c":4} gives
     * {"a":{"x":1,"y":5},"b":3,"c":4}; a scalar override replaces an object outright.
     */
    private fun Value.merge(overrides: Value): Value =
        if (this is JSONObjectValue && overrides is JSONObjectValue) mergeJson(this, overrides) else overrides

    private fun buildMessageMap(
        message: AsyncMessage,
        exchange: ExchangeBuilder,
        resolver: Resolver,
    ): Map<String, Any> {
        val operation = exchange.spec
        // A blank message id falls back to the operation's default id, and the channel is always
        // set to the operation's channel.
        val normalized = message
            .copy(id = message.id.ifBlank { operation.defaultId })
            .withChannel(operation.channelName)
        val payload = normalized.payload(operation.payloadSpec, resolver)
        // Each field of the DTO's JSON object is converted with toNativeValue, so the returned map
        // holds plain values rather than Value wrappers.
        return MessageValueDTO(normalized, payload).toValue()
            .jsonObject
            .mapValues { (_, value) -> value.toNativeValue() as Any }
    }
}
