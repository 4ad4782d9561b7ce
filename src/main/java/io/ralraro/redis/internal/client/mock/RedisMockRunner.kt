/*
 * The Redis mock: a jedis-mock server on --host and --port (else the port the config gives a mock file, else 6379)
 * that answers a command named by an expectation of its mock files (same command, same parameters) with that
 * expectation's response, and any other command as an in-memory Redis does. A mock file (*.redis.json) is a JSON
 * array of expectations such as
 *   {"operation": {"operation": "GET", "params": ["user:1"]}, "response": {"type": "string", "value": "Jane"}}
 * with optional "legacy" and "streaming" flags. start loads the files given and the Redis mock files among the
 * config's stub contracts (each file once) and starts the server the first time; the command serves until closed.
 */
package io.ralraro.redis.internal.client.mock

import com.github.fppt.jedismock.RedisServer
import com.github.fppt.jedismock.datastructures.Slice
import com.github.fppt.jedismock.operations.server.MockExecutor
import com.github.fppt.jedismock.server.ServiceOptions
import com.github.fppt.jedismock.storage.OperationExecutorState
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownTask
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.contractStubPaths
import io.ralraro.redis.cli.RedisCommandSupport
import io.ralraro.redis.protocol.RalraroAtomResponse
import io.ralraro.redis.protocol.RalraroErrorResponse
import io.ralraro.redis.protocol.RalraroStringArrayResponse
import io.ralraro.redis.protocol.RalraroStringResponse
import io.ralraro.redis.protocol.RalraroValueResponse
import io.ralraro.redis.protocol.RedisOperation
import io.ralraro.redis.protocol.RedisRequest
import io.ralraro.stub.RalraroMockRunner
import kotlinx.coroutines.future.await
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * picocli fills mockFiles, host and port from the command line before call runs; start is public
 * and may also be called directly.
 */
@Command(name = "redis-mock", mixinStandardHelpOptions = true, description = ["Start a Redis mock that answers as its mock files say"])
class RedisMockRunner(private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar) : RalraroMockRunner {
    /**
     * Pairs the operation that incoming commands are matched against with the RedisRequest whose
     * execute() builds the reply.
     */
    private class Expectation(val operation: RedisOperation, val request: RedisRequest)

    /**
     * start silently drops any argument that does not end in .redis.json.
     */
    @Parameters(description = ["Redis mock files (*.redis.json)"])
    var mockFiles: List<String> = emptyList()

    @Option(names = ["--host"], description = ["Host to listen on (default: localhost)"])
    var host: String = "localhost"

    /**
     * The port stays null when it is not given, so a port from the config can take precedence over
     * 6379.
     */
    @Option(names = ["--port"], description = ["Port to listen on (default: 6379)"])
    var port: Int? = null

    /**
     * answer reads this list while the server runs, and a later start may append to it, so it is
     * copy-on-write.
     */
    private val expectations = CopyOnWriteArrayList<Expectation>()
    /**
     * Holds canonical paths, so the same file reached through different relative paths, or given
     * both as an argument and in the config, is loaded once.
     */
    private val loaded = mutableSetOf<String>()
    private var server: RedisServer? = null
    /**
     * Completes when the server starts; a failed start in call, or close, completes it
     * exceptionally. checkReadiness waits on it.
     */
    private val ready = CompletableFuture<Unit>()
    private val stopped = CountDownLatch(1)
    private val gson = Gson()

    /**
     * Synchronized so that concurrent calls neither load a file twice nor create two servers.
     */
    @Synchronized
    fun start(configFilePath: String?) {
        val configured = configFilePath?.let(::contractStubPaths).orEmpty().filter { RedisCommandSupport.isRedisMockFile(it.path) }
        val files = mockFiles.filter(RedisCommandSupport::isRedisMockFile) + configured.map { it.path }
        // loaded.add returns false for a path already seen, so a repeated call loads only new
        // files.
        files.map { File(it) }.filter { loaded.add(it.canonicalPath) }.forEach { expectations += load(it) }
        // On later calls, files are still loaded, but the server keeps the host and port from its
        // first start.
        if (server != null) return
        // With no --port and config entries whose ports are null and 6380, the server listens on
        // 6380.
        val listenPort = port ?: configured.firstNotNullOfOrNull { it.port } ?: 6379
        // The interceptor sends every command through answer before any default handling.
        server = RedisServer.newRedisServer(listenPort, InetAddress.getByName(host)).setOptions(ServiceOptions.withInterceptor(::answer)).start()
        logger.log("Redis mock of ${files.joinToString()} is listening on $host:$listenPort")
        ready.complete(Unit)
    }

    override fun call(): Int {
        try {
            // Only a first start reads the config file; if start has already run, null is passed
            // and only mockFiles are loaded again.
            start(if (server == null) getConfigFilePath() else null)
        } catch (e: Exception) {
            // Failing ready releases any checkReadiness caller instead of leaving it waiting.
            ready.completeExceptionally(e)
            logger.log(e, "Could not start the Redis mock")
            return 1
        }
        // Blocks until close counts down stopped, which also happens through the registered
        // shutdown task. The registration is closed when the wait ends.
        shutdownRegistrar.register(ShutdownTask("redis-mock", CoreShutdownIntent.GENERAL) { close() }).use { stopped.await() }
        return 0
    }

    private fun answer(state: OperationExecutorState, name: String, params: List<Slice>): Slice {
        val arguments = params.map { it.toString() }
        // The first matching expectation in load order answers. The command name is compared
        // without case, and the parameters are compared exactly and in order. GET user:2 does not
        // match an expectation for user:1, so it falls through to MockExecutor.proceed.
        return expectations.firstOrNull { it.operation.operation.equals(name, ignoreCase = true) && it.operation.params == arguments }
            ?.request?.execute() ?: MockExecutor.proceed(state, name, params)
    }

    /**
     * Each file must hold a JSON array of objects.
     */
    private fun load(file: File): List<Expectation> = JsonParser.parseString(file.readText()).asJsonArray.map { element ->
        val expectation = element.asJsonObject
        val operation = gson.fromJson(expectation["operation"], RedisOperation::class.java)
        val response = expectation.getAsJsonObject("response")
        val legacy = expectation["legacy"]?.asBoolean ?: false
        // The response type picks the class Gson decodes into. Missing or unknown types become
        // RalraroValueResponse, and only these carry the streaming flag.
        val request = when (response["type"]?.asString) {
            RedisRequest.TYPE_STRING -> RedisRequest(gson.fromJson(response, RalraroStringResponse::class.java), legacy, operation)
            RedisRequest.TYPE_ERROR -> RedisRequest(gson.fromJson(response, RalraroErrorResponse::class.java), legacy, operation)
            RedisRequest.TYPE_NULL, RedisRequest.TYPE_OK -> RedisRequest(gson.fromJson(response, RalraroAtomResponse::class.java), legacy, operation)
            RedisRequest.TYPE_ARRAY -> RedisRequest(gson.fromJson(response, RalraroStringArrayResponse::class.java), legacy, operation)
            else -> RedisRequest(gson.fromJson(response, RalraroValueResponse::class.java), legacy, operation, expectation["streaming"]?.asBoolean ?: false)
        }
        Expectation(operation, request)
    }

    override suspend fun checkReadiness() = ready.await()

    override fun close() {
        server?.stop()
        // If start has already completed ready, completeExceptionally leaves it unchanged;
        // otherwise waiters get this error. Counting down stopped lets call return.
        ready.completeExceptionally(IllegalStateException("The Redis mock was closed"))
        stopped.countDown()
    }
}
