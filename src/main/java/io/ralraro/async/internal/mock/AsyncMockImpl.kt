/*
 * Runs a message-broker mock driven by AsyncAPI execution contexts: start() creates the needed
 * topics, subscribes broker clients to every receive, reply and observe-only channel, and then
 * starts the HTTP API server. Each message received on a regular spec is validated against the
 * spec's exchanges. A valid message is dumped to disk, counted and answered with a reply, while an
 * invalid one is logged and recorded as a failed CTRF record. Received messages feed a
 * ChannelSnapshotTracker, which snapshot() and channelCounts() query for per-channel deltas.
 * stop() tears everything down once, optionally writes the stub and usage reports first, and
 * returns the tracker's verification.
 */
package io.ralraro.async.internal.mock

import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.asyncReportDirPath
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.AsyncClient
import io.ralraro.async.internal.client.ConsumerClient
import io.ralraro.async.internal.client.ConsumptionWatcher
import io.ralraro.async.internal.client.ServerEntry
import io.ralraro.async.internal.client.ServerTopics
import io.ralraro.async.internal.client.admin.AdminClient
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.errors.MismatchException
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.internal.message.MessageSchema
import io.ralraro.async.internal.report.TestExecutor2
import io.ralraro.async.internal.report.stub.ReportWriter
import io.ralraro.async.internal.report.stub.StubReportBuilder
import io.ralraro.async.internal.exchange.ExchangeResult
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.exchange.model.ExchangeSpec
import io.ralraro.async.internal.exchange.result.ResultFactory
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.async.internal.spec.ChannelResolver
import io.ralraro.async.internal.spec.ExecutionContext2
import io.ralraro.async.internal.runner.CtrfTestRecord
import io.ralraro.async.internal.runner.TimeoutConfig
import io.ralraro.async.internal.spec.Server
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.async.mock.onEach
import io.ralraro.async.mock.model.SnapshotVerificationResult
import io.ralraro.async.mock.server.AsyncMockAPIServer
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.enterprise.internal.register
import io.ralraro.enterprise.log.EnterpriseConsoleLogKind
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.reporter.commands.InsightsReportOptions

import java.io.File
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Callers supply one ExecutionContext2 per loaded spec. Shutdown registration, the API port and
 * the tracked-message directory can be injected, and otherwise default to the shared lifecycle
 * registrar, the server's configured port and "tracked-messages" under the async report directory.
 */
internal class AsyncMockImpl(
    private val specs: List<ExecutionContext2>,
    private val mode: ExecutionMode,
    private val config: RalraroConfig,
    private val listeners: List<AsyncMockListener> = emptyList(),
    private val reportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
    private val port: Int = AsyncMockAPIServer.apiServerPort(),
    private val trackedMessagesDir: Path = config.asyncReportDirPath().resolve("tracked-messages")
) : AsyncMock {
    /**
     * This map is concurrent because publishReply calls brokerClient from inside subscription
     * callbacks, so clients can be created on broker threads as well as during start().
     */
    private val brokerClients = ConcurrentHashMap<BrokerClientKey, AsyncClient>()
    /**
     * Only reached from createTopics during start(), which fills it. stop() then closes every
     * entry.
     */
    private val adminClients = mutableMapOf<BrokerClientKey, AdminClient>()
    /**
     * Every message that counts toward the usage report and the tracker. It is appended to from
     * broker callbacks, so each access locks on the list itself.
     */
    private val receivedMessages = mutableListOf<AsyncMessage>()
    /**
     * The tracker pulls its data through receivedSnapshot, so it always works on a copy taken
     * under the receivedMessages lock.
     */
    private val tracker = ChannelSnapshotTracker(::receivedSnapshot)
    /**
     * The three message lists below are seeded with one placeholder per channel by
     * registerSubscriptions. After that, replaceMessage keeps them updated with the latest message
     * per topic.
     */
    private val replyTopicMessages = mutableListOf<AsyncMessage>()
    private val observedMessages = mutableListOf<AsyncMessage>()
    private val invalidMessages = mutableListOf<AsyncMessage>()
    /**
     * Holds one CTRF record per handled message, whether valid, invalid or replied to. It is read
     * by ctrfTestResultRecords and by the stub report.
     */
    private val testResultRecords = mutableListOf<CtrfTestRecord>()
    private val apiServer = AsyncMockAPIServer(this, port)
    /**
     * A no-op until withShutdownHook replaces it. It runs last in stop(), after the API server has
     * stopped.
     */
    private var shutdownHook: () -> Unit = { }
    /**
     * The shutdown-registrar thread reads this flag through stopIfRunning, so it is volatile. Only
     * stop() clears it.
     */
    @Volatile
    private var running: Boolean = true
    /**
     * Guarantees the reports are written at most once, even when both stop(true) and an explicit
     * dumpReports() run.
     */
    private val reportsDumped = AtomicBoolean(false)
    /**
     * Makes stop() idempotent: only the first caller performs the teardown.
     */
    private val stopped = AtomicBoolean(false)
    private var shutdownRegistration: ShutdownRegistration? = null

    /**
     * Reports mock usage to the licence resolver, scoped to the licences that ChannelResolver
     * derives from the given server/topic sets.
     */
    private fun utilizeLicense(topics: Set<ServerTopics>) {
        LicenseResolver.utilize(
            LicensedProduct.ENTERPRISE,
            RalraroFeature.MOCK,
            ChannelResolver.licenses(topics)
        )
    }

    /**
     * The sequence is: register for shutdown, then create the topics, then subscribe the regular
     * specs, then the observe-only specs, and finally start the API server. Topics must exist
     * before any subscription is made, and the regular subscriptions must be known before the
     * observe-only ones can be deduplicated against them.
     */
    override fun start() {
        // The shutdown callback is registered first, so a later lifecycle shutdown stops the mock
        // if it is still running. Registering early also lets stop() close the registration on any
        // path.
        shutdownRegistration = shutdownRegistrar.register(
            name = "enterprise.mock.async",
            intent = CoreShutdownIntent.PREPARE_DATA
        ) { stopIfRunning() }
        try {
            // Observe-only specs are split off because they are only listened to. They are never
            // validated or answered.
            val (observeOnly, others) = specs.partition { it.specification().asyncConfig().observeOnly }
            validateObserveOnlyTopics()

            // The regular subscriptions seed a mutable set, which subscribeClients then uses to
            // skip duplicate protocol/host/topic combinations.
            val subscriptions = others.flatMap(::subscribeToSpec).toMutableSet()
            subscribeClients(observeOnly, subscriptions)
            apiServer.start()
            // Blocks for three seconds after the API server starts, so start() returns only after
            // this pause.
            Thread.sleep(3000)
            consoleLogWithTag("AsyncMock has started..", mode)
        } catch (thrown: Throwable) {
            // On any failure, stop(false) releases whatever was already created, without writing
            // reports. Any error from that cleanup is attached as suppressed to the original
            // error, which is rethrown.
            runCatching { stop(false) }
                .exceptionOrNull()
                ?.also(thrown::addSuppressed)
            throw thrown
        }
    }

    /**
     * This method is synchronized so concurrent snapshots cannot interleave their drain and
     * restart of tracking.
     */
    @Synchronized
    override fun snapshot(): Map<String, Int> {
        // The message count is captured before draining. Messages without a consumption boundary
        // are judged against this count later in isConsumed.
        val messageCount = tracker.messageCount()
        // Only clients that are ConsumerClient expose a ConsumptionWatcher, so other client types
        // do not take part in draining.
        val consumers = brokerClients.values.filterIsInstance<ConsumerClient>().map { c -> c.watcher() }
        // Each watcher is drained in turn, for up to 30 seconds each. With three consumer clients,
        // the call can therefore block for up to 90 seconds.
        consumers.forEach { c -> c.drainFor(Duration.ofSeconds(30)) }
        // Restarts tracking over the distinct channels of all specs. isConsumed decides, for each
        // message, whether it belongs to the snapshot.
        return tracker.startTracking(collectTopics()) { received, message ->
            isConsumed(messageCount, consumers, received, message)
        }
    }

    override fun channelCounts(channels: List<String>): Map<String, Int> =
        tracker.deltaCountsByChannel(channels)

    override fun channelCounts(channels: List<String>, matches: (AsyncMessage) -> Boolean): Map<String, Int> =
        tracker.filteredDeltaCounts(channels, matches)

    /**
     * A second or later call skips the teardown and only returns the tracker's current
     * verification.
     */
    override fun stop(dumpReportsOnShutdown: Boolean): SnapshotVerificationResult {
        if (!stopped.compareAndSet(false, true)) return tracker.verify()
        running = false
        // The registration is closed first, so the lifecycle shutdown cannot call back into stop()
        // while the teardown is in progress.
        shutdownRegistration?.close()
        shutdownRegistration = null
        // Reports are written before the clients shut down, using the records gathered so far.
        if (dumpReportsOnShutdown) dumpReports()
        // Any exception inside this block ends the remaining teardown steps and is discarded. The
        // verification below is still returned.
        runCatching {
            consoleLogWithTag("Shutting down the subscribers..", mode, EnterpriseConsoleLogKind.AsyncTraffic)
            brokerClients.values.forEach { it.shutdown() }
            debugLogWithTag("Subscribers are shut down.")

            adminClients.values.forEach { it.close() }
            debugLogWithTag("Admin clients are closed.")

            apiServer.stop()
            debugLogWithTag("API server is shut down.")

            shutdownHook()
            debugLogWithTag("onShutdown is executed.")
        }
        debugLogWithTag("Usage report is generated.")

        val result = tracker.verify()
        consoleLogWithTag("AsyncMock server is stopped.", emissionPolicy = EnterpriseConsoleLogKind.AsyncTraffic)
        return result
    }

    override fun withShutdownHook(onShutdown: () -> Unit): AsyncMock = this.apply {
        this.shutdownHook = onShutdown
    }

    /**
     * writeStubReports runs before writeUsageReport. Only the first call does any work.
     */
    override fun dumpReports() {
        if (!reportsDumped.compareAndSet(false, true)) return
        writeStubReports()
        writeUsageReport()
    }

    override fun ctrfTestResultRecords(): List<CtrfTestRecord> {
        // Returns a copy taken under the same lock that the message handlers use, so callers never
        // see the list change while they read it.
        return synchronized(testResultRecords) {
            testResultRecords.toList()
        }
    }

    /**
     * All channels of all specs, without duplicates. These are the channels snapshot() tracks.
     */
    private fun collectTopics(): List<String> =
        specs
            .flatMap { spec -> ExchangeBuilder.allChannels(spec.exchanges()).toList() }
            .distinct()

    /**
     * Despite its name, this method resolves the servers of every spec and creates their topics.
     * Observe-only specs must resolve to a Kafka server, compared case-insensitively, or start()
     * fails with a ContractException that names the spec file, protocol and host.
     */
    private fun validateObserveOnlyTopics() {
        specs.forEach { spec ->
            val subscriptions = resolveSubscriptions(ExchangeBuilder.allChannels(spec.exchanges()), spec.specification())

            subscriptions.forEach { (server, topics) ->
                if (spec.specification().asyncConfig().observeOnly && !server.protocol().equals(AsyncProtocol.KAFKA_PROTOCOL.value, true)) {
                    throw ContractException(
                        """
                    Observe-only AsyncAPI requires Kafka. 
                    '${spec.specFile().path}' resolves to ${server.protocol()} at ${server.host()}.
                    """.trimIndent()
                    )
                }
                createTopics(server, topics)
            }
        }
    }

    /**
     * Fails fast if the broker is not reachable. It then asks the admin client to create the
     * missing topics, and logs a hint before rethrowing any error.
     */
    private fun createTopics(server: ServerEntry, topics: Set<String>) {
        // The ServerEntry is destructured into protocol name, host and the owning context.
        val (protocolName, hostname, ctx) = server

        try {
            val adminClient = adminClient(protocolName, hostname, ctx.specification())

            consoleLogWithTag("Checking if the $protocolName server is running at $hostname..", mode)
            if (!adminClient.isRunning())
                throw Exception("$protocolName server is not running at: ${hostname}")
            consoleLogWithTag("Creating topics that do not exist on $protocolName server at $hostname..", mode)
            adminClient.createTopics(topics.toList())
        } catch (t: Throwable) {
            consoleLogWithTag("Some error occurred while creating topics:${newLine}${t.message}", mode)
            consoleLogWithTag("Ensure that $protocolName server is running at: $hostname", mode)
            throw t
        }
    }

    /**
     * Subscribes the observe-only specs. Their messages go straight into receivedMessages, with no
     * validation, dumping or reply.
     */
    private fun subscribeClients(
        contexts: List<ExecutionContext2>,
        subscriptions: MutableSet<Subscription>,
    ) {
        val observedOnlySubscriptions = contexts.flatMap { context ->
            resolveSubscriptions(ExchangeBuilder.allChannels(context.exchanges()), context.specification())
        }.toSet()
        // Licence usage is reported only when at least one observe-only subscription exists.
        if (observedOnlySubscriptions.isNotEmpty()) {
            utilizeLicense(observedOnlySubscriptions)
        }

        observedOnlySubscriptions.forEach { (server, topics) ->
            val ctx = server.ownerContext()
            val resolver = ctx.resolver()
            val spec = ctx.effectiveSpecification()
            topics.forEach { topic ->
                val protocol = server.protocol().lowercase()
                // The protocol is lowercased so that it matches the keys built by subscribeToSpec.
                // If a regular spec already subscribed to the same protocol, host and topic, no
                // second subscription is made.
                if (!subscriptions.add(Subscription(protocol, server.host(), topic))) return@forEach

                brokerClient(server.protocol(), server.host(), resolver, spec).subscribe(
                    server.host(),
                    mode,
                    topic
                ) { message ->
                    synchronized(receivedMessages) { receivedMessages.add(message) }
                }
            }
        }
    }

    /**
     * Subscribes to every receive channel of one regular spec and returns the subscriptions it
     * made. Each callback validates the incoming message and replies to it.
     */
    private fun subscribeToSpec(context: ExecutionContext2): List<Subscription> {
        val resolver = context.resolver()
        val spec = context.effectiveSpecification()
        val exchanges = context.exchanges()
        // Seeds the observed, invalid and reply lists with one placeholder per channel before any
        // message can arrive.
        registerSubscriptions(
            receive = ExchangeBuilder.receiveChannels(exchanges),
            reply = ExchangeBuilder.replyChannels(exchanges),
            spec = spec
        )

        val replyChannels = ExchangeBuilder.replyChannels(context.exchanges())
        val replySubscriptions = resolveSubscriptions(replyChannels, spec)
        val receiveSubscriptions = resolveSubscriptions(ExchangeBuilder.receiveChannels(exchanges), spec)
        val subscriptions = mutableListOf<Subscription>()

        // One broker client serves all topics of a server. Because non-observe-only specs share
        // keys, the same client can also serve other specs.
        receiveSubscriptions.forEach { (server, topics) ->
            val client = brokerClient(server.protocol(), server.host(), resolver, spec)
            topics.forEach { topic ->
                client.subscribe(server.host(), mode, topic) { message ->
                    if (topic in replyChannels) {
                        synchronized(receivedMessages) { receivedMessages.add(message) }
                    }

                    // Licence usage is reported on every received message.
                    utilizeLicense(replySubscriptions + receiveSubscriptions)
                    try {
                        handleReceived(message, exchanges, resolver, spec, client.protocol())
                    } catch (t: Throwable) {
                        println("an error occurred while handling the received message: ${t.message}")
                    }
                }
                subscriptions.add(Subscription(server.protocol().lowercase(), server.host(), topic))
            }
        }

        return subscriptions
    }

    /**
     * A message that matches no exchange, or whose exchange has no schema, is treated as invalid.
     * All other messages take the valid path.
     */
    private fun handleReceived(
        message: AsyncMessage,
        exchanges: List<ExchangeBuilder>,
        resolver: Resolver,
        spec: AsyncSpecification,
        protocol: AsyncProtocol,
    ) {
        val exchange = validateMessage(message, exchanges, resolver)
        val exchangeSpec = exchange?.spec()
        val schema = exchangeSpec?.schema()
        val described = if (schema == null) message.describe() else message.withSchema(schema).describe()

        if (schema == null) {
            handleInvalid(message, described, spec, protocol)
            return
        }

        handleValid(message, schema, described, exchanges, resolver, spec, protocol)
    }

    /**
     * Records the invalid message as a failed CTRF record with the specification "Unknown", dumps
     * it under "invalid", and makes it the latest invalid message for its topic.
     */
    private fun handleInvalid(
        message: AsyncMessage,
        described: String,
        spec: AsyncSpecification,
        protocol: AsyncProtocol,
    ) {
        val failureMessage = "[INVALID] Received message on topic '${message.topic()}' does not match the schema defined in the specification."
        consoleLogWithTag(failureMessage, mode, EnterpriseConsoleLogKind.AsyncTraffic)
        consoleLogWithTag(
            "The message received on '${message.topic()}' is : $described",
            mode,
            EnterpriseConsoleLogKind.AsyncTraffic,
        )
        val record = CtrfTestRecord(
            response = null,
            exchangeResult = ExchangeResult(
                receiveResult = ResultFactory.build(message, Result.Failure(failureMessage), protocol),
                replyResultValidatedByRalraro = null,
                duration = 0L,
            ),
            duration = 0L,
            specification = "Unknown",
            testType = "Mock",
        )
        synchronized(testResultRecords) { testResultRecords.add(record) }
        dumpMessage(message, null, false)
        replaceMessage(invalidMessages, message, spec, null)
    }

    /**
     * The message is dumped before it is counted. If dumping throws, the message is neither
     * counted nor replied to.
     */
    private fun handleValid(
        message: AsyncMessage,
        schema: MessageSchema,
        described: String,
        exchanges: List<ExchangeBuilder>,
        resolver: Resolver,
        spec: AsyncSpecification,
        protocol: AsyncProtocol,
    ) {
        consoleLogWithTag(
            "[VALID] Received message on topic '${message.topic()}' is as per the schema defined in the specification",
            mode,
            EnterpriseConsoleLogKind.AsyncTraffic,
        )
        consoleLogWithTag(
            "The message received on '${message.topic()}' is : $described",
            mode,
            EnterpriseConsoleLogKind.AsyncTraffic,
        )
        dumpMessage(message, schema, true)
        synchronized(receivedMessages) { receivedMessages.add(message) }
        publishReply(message, exchanges, resolver, spec, schema, protocol)
    }

    /**
     * Receive channels get placeholders in both the observed and invalid lists. Reply channels get
     * them in the reply list.
     */
    private fun registerSubscriptions(
        receive: Set<String>,
        reply: Set<String>,
        spec: AsyncSpecification
    ) {
        addEmptyMessages(observedMessages, receive, spec)
        addEmptyMessages(invalidMessages, receive, spec)
        addEmptyMessages(replyTopicMessages, reply, spec)
    }

    private fun resolveSubscriptions(
        channels: Set<String>,
        spec: AsyncSpecification,
    ): Set<ServerTopics> = ChannelResolver.resolve(spec, channels, config, mode)

    /**
     * Clients of observe-only specs are keyed by their spec file. All other specs share one client
     * per protocol and host.
     */
    private fun brokerKey(
        protocol: String,
        host: String,
        spec: AsyncSpecification,
    ): BrokerClientKey {
        // For example, two observe-only specs on the same Kafka host get two separate clients,
        // while two regular specs on that host share one.
        val scope = if (spec.asyncConfig().observeOnly) {
            ClientScope.IsolatedBySpec(spec.file())
        } else {
            ClientScope.Shared
        }
        return BrokerClientKey(
            protocol = protocol,
            host = host,
            scope = scope
        )
    }

    private fun brokerClient(
        protocol: String,
        host: String,
        resolver: Resolver,
        spec: AsyncSpecification
    ): AsyncClient {
        val key = brokerKey(protocol, host, spec)
        // computeIfAbsent creates a client only for a new key, so the resolver and spec of the
        // first caller for a key are the ones built into it.
        return brokerClients.computeIfAbsent(key) {
            AsyncClient.create(
                protocol = protocol.lowercase(),
                url = host,
                mode = mode,
                resolver = resolver,
                useDefaultExternalConfigs = true,
                timeout = TimeoutConfig(),
                externalConfig = AsyncExternalConfig(),
                config = config,
                baseCtx = spec
            )
        }
    }

    private fun adminClient(
        protocol: String,
        host: String,
        spec: AsyncSpecification,
    ): AdminClient {
        val key = brokerKey(protocol, host, spec)
        // Uses the same key scheme as the broker clients, so observe-only specs also get isolated
        // admin clients.
        return adminClients.getOrPut(key) {
            AsyncClient.createAdmin(
                protocol = protocol,
                host = host,
                mode = mode,
                spec = spec,
                config = config
            )
        }
    }

    private fun validateMessage(
        message: AsyncMessage,
        exchanges: List<ExchangeBuilder>,
        resolver: Resolver,
    ): ExchangeBuilder? = try {
        // Exchanges sharing a spec key are reduced to their first occurrence before matching.
        val uniqueExchanges = exchanges.distinctBy { it.spec().key() }
        message.validate(uniqueExchanges, resolver) { it.spec() }
    } catch (mismatch: MismatchException) {
        // Listeners are notified of the mismatch, which is then logged. Returning null sends the
        // message down the invalid path.
        val event = AsyncMockEvent.fromException(message.source(), mismatch)
        listeners.onEach { it.onEvent(event) }
        mismatch.logMismatches(mode)
        null
    } catch (t: Throwable) {
        // Any other error is reported to the listeners in the same way, logged with its stack
        // trace, and also results in null.
        val event = AsyncMockEvent.fromException(message.source(), t)
        listeners.onEach { it.onEvent(event) }
        consoleLogWithTag("Some error occurred while validating the received message: ${t.message}", mode)
        t.printStackTrace()
        null
    }

    private fun publishReply(
        message: AsyncMessage,
        exchanges: List<ExchangeBuilder>,
        resolver: Resolver,
        spec: AsyncSpecification,
        schema: MessageSchema,
        protocol: AsyncProtocol,
    ) {
        // Validates again against the full, undeduplicated exchange list. If this throws, the
        // error reaches the subscription callback's catch.
        val exchange = message.validate(exchanges, resolver) { it.spec() }
        val request = exchange.request()
        val response = exchange.response()

        // Records the request as the latest observed message for its topic, tagged with its
        // operation.
        replaceMessage(observedMessages, message, spec, request)
        // if no response, audit the message and return
        if (response == null) {
            // A receive-only exchange gets a successful record with no publish result. Listeners
            // then get an event with a null response.
            val record = CtrfTestRecord(
                response = exchange,
                exchangeResult = ExchangeResult(
                    receiveResult = ResultFactory.build(message, Result.Success(), protocol, schema),
                    replyResultValidatedByRalraro = exchange,
                    duration = 0L,
                ),
                duration = 0L,
                specification = exchange.file().canonicalPath,
                testType = "Mock",
            )
            synchronized(testResultRecords) { testResultRecords.add(record) }
            val event = AsyncMockEvent.from(
                request = message.withSchema(schema),
                response = null,
                specification = exchange,
                resolver = resolver
            )
            listeners.onEach { it.onEvent(event) }
            return
        }

        // The reply target is the first server declared for the response channel. When none is
        // declared, the server is built from the spec or config defaults, named "default".
        val servers = spec.serversFor(response.channel())
        val server = when {
            servers.isNotEmpty() -> {
                val first = servers.first()
                // The configured host for that protocol overrides the declared host. Any error
                // while reading the config falls back to the host declared in the spec.
                val host = try {
                    AsyncClientServerConfig.from(
                        config = config,
                        spec = spec,
                        protocol = first.protocol,
                        mode = mode
                    ).host
                } catch (e: Exception) {
                    first.host
                }
                Server(name = first.name, host = host, protocol = first.protocol)
            }
            else -> {
                val cfg = AsyncClientServerConfig.fromSpecOrConfig(config, spec, mode)
                Server(
                    name = "default",
                    host = cfg.host,
                    protocol = cfg.protocol
                )
            }
        }

        // The request schema derives the reply contents from the incoming message, and
        // response.buildMessage builds the outgoing message from that value.
        val replyValue = request.schema().replyFor(message, resolver)
        val reply = response.buildMessage(resolver, replyValue?.withDefault(null) { it })
        consoleLogWithTag(
            "Publishing reply message on '${response.channel()}': ${reply.withSchema(response.schema()).describe()}",
            mode,
            EnterpriseConsoleLogKind.AsyncTraffic,
        )
        // The reply may go through a different broker client from the one that received the
        // request, depending on the resolved server.
        brokerClient(server.protocol, server.host, resolver, spec).publish(
            response,
            ExchangeBuilder(
                schema = response,
                key = null,
                mode = mode,
                file = exchange.file(),
            ),
            reply,
        )

        // Unlike the receive-only record, this record carries both the receive result and the
        // publish result.
        val record = CtrfTestRecord(
            response = exchange,
            exchangeResult = ExchangeResult(
                receiveResult = ResultFactory.build(message, Result.Success(), protocol, schema),
                publishResult = ResultFactory.build(reply, Result.Success(), protocol, response.schema()),
                replyResultValidatedByRalraro = exchange,
                duration = 0L,
            ),
            duration = 0L,
            specification = exchange.file().canonicalPath,
            testType = "Mock",
        )
        synchronized(testResultRecords) {
            testResultRecords.add(record)
        }
        // The reply becomes the latest reply-topic message for its channel.
        replaceMessage(replyTopicMessages, reply, spec, response)
        val event = AsyncMockEvent.from(message.withSchema(schema), reply.withSchema(response.schema()), exchange, resolver)
        listeners.onEach { it.onEvent(event) }
    }

    /**
     * Under the list's own lock, this method removes earlier entries on the same topic that report
     * isTracked(). It then appends the message, tagged with its spec and, if one is given, its
     * operation.
     */
    private fun replaceMessage(
        list: MutableList<AsyncMessage>,
        message: AsyncMessage,
        spec: AsyncSpecification,
        operation: ExchangeSpec?
    ) {
        synchronized(list) {
            list.removeIf { matchesChannel(message, it) }
            list.add(withOperation(withSpecification(message, spec), operation))
        }
    }

    private fun withSpecification(
        message: AsyncMessage,
        spec: AsyncSpecification
    ): AsyncMessage {
        // copy() is given a new context map. The added "specification" entry replaces any earlier
        // value under that key.
        return message.copy(context = message.context() + ("specification" to spec))
    }

    private fun withOperation(
        message: AsyncMessage,
        operation: ExchangeSpec?
    ): AsyncMessage {
        if (operation == null) return message
        return message.copy(context = message.context() + ("operation" to operation))
    }

    /**
     * Adds one placeholder per channel, with empty headers, an empty string payload and the
     * context flag "emptyMessage".
     */
    private fun addEmptyMessages(
        list: MutableList<AsyncMessage>,
        channels: Set<String>,
        spec: AsyncSpecification
    ) {
        synchronized(list) {
            channels.forEach { channel ->
                list.add(
                    AsyncMessage.create(
                        topic = channel,
                        headers = emptyMap(),
                        payload = StringValue(""),
                        context = mapOf("emptyMessage" to true, "specification" to spec)
                    )
                )
            }
        }
    }

    private fun writeStubReports() {
        // Stub reports go to the "stub" subdirectory of the async report directory.
        val reportDir = config.asyncReportDirPath().resolve("stub")
        StubReportBuilder(config).apply {
            setSpecifications(specs.map { it.specification() })
            setMessages(testResultRecords)
        }.build().also {
            ReportWriter.write(reportDir, it, reportOptions)
        }
    }

    private fun writeUsageReport() {
        // Counts received messages per topic. For example, messages on a, a and b give {a=2, b=1}.
        val byTopicCount = buildMap {
            receivedSnapshot().forEach { msg -> this[msg.topic()] = this.getOrDefault(msg.topic(), 0) + 1 }
        }
        // Compares the counts actually received against the tracker's expected counts.
        TestExecutor2(byTopicCount, tracker.expectedCounts(), mode).writeReport()
    }

    private fun dumpMessage(message: AsyncMessage, schema: MessageSchema?, valid: Boolean) {
        debugLogWithTag("Dumping the received message into $trackedMessagesDir...")
        try {
            // Files are laid out as <trackedMessagesDir>/<topic>/valid or invalid/<epoch
            // millis>.json, counted up past a name already taken. Missing directories are created
            // along the way.
            val topicDir = trackedMessagesDir.resolve(message.topic()).toFile().also { it.mkdirs() }
            val validityDir = File(topicDir, if (valid) "valid" else "invalid").also { it.mkdirs() }
            var stamp = System.currentTimeMillis()
            var file = File(validityDir, "$stamp.json")
            while (!file.createNewFile()) {
                stamp++
                file = File(validityDir, "$stamp.json")
            }
            val payload = try {
                // When a schema is given, the payload is taken through it. If there is no schema,
                // or withSchema fails, the raw payload is used instead.
                schema?.let(message::withSchema)?.payload() ?: message.payload()
            } catch (_: Throwable) { message.payload() }
            val content = mapOf(
                "topic" to message.topic(),
                "headers" to message.headers().asMap(),
                "payload" to payload
            )
            file.outputStream().writer().use {
                it.write(asString(content))
            }
            debugLogWithTag("Successfully dumped the received message into $trackedMessagesDir")
        } catch (t: Throwable) {
            val failureMessage = "Failed to dump the tracked message into the $trackedMessagesDir, reason/s: ${t.message}"
            consoleLogWithTag(failureMessage, mode)
            // A failed dump is logged and rethrown as a ContractException. This ends the handling
            // of that message.
            throw ContractException(failureMessage)
        }
    }

    private fun receivedSnapshot(): List<AsyncMessage> =
        synchronized(receivedMessages) { receivedMessages.toList() }

    /**
     * Called by the shutdown registrar. It skips stop() once running has been cleared, and
     * otherwise calls stop() with its default argument.
     */
    private fun stopIfRunning() {
        if (running) stop()
    }

    private fun isConsumed(
        total: Int,
        consumers: List<ConsumptionWatcher>,
        received: Int,
        message: AsyncMessage
    ): Boolean {
        // Without a consumption boundary, the message is consumed when received is below the
        // pre-drain count. For a count of 5, a received value of 4 is consumed and 6 is not.
        val location = message.boundary() ?: return received < total
        // The first watcher that reports a result for the boundary decides. If no watcher reports
        // one, an IllegalStateException naming the topic is thrown.
        return consumers.firstNotNullOfOrNull { it.consumedAt(location) }
            ?: error("No client captured a consumption boundary for message on '${message.topic()}'")
    }

    private fun matchesChannel(
        message: AsyncMessage,
        candidate: AsyncMessage
    ): Boolean = candidate.topic() == message.topic() && candidate.isTracked()

    /**
     * A data class, so equal protocol, host and scope give the same map key. The protocol string
     * is used exactly as the caller passes it.
     */
    private data class BrokerClientKey(
        val protocol: String,
        val host: String,
        val scope: ClientScope,
    )

    // Observe-only specs get their own broker clients; all others share them.
    private sealed interface ClientScope {
        data object Shared : ClientScope

        // Equality follows the File value, so clients are shared only between lookups made for the
        // same spec file.
        data class IsolatedBySpec(val specFile: File) : ClientScope
    }

    /**
     * Used to deduplicate subscriptions across regular and observe-only specs. Callers always
     * store the protocol lowercased.
     */
    private data class Subscription(
        val protocol: String,
        val host: String,
        val topic: String,
    )
}
