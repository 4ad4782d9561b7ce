/*
 * Runs an embedded Ktor/Netty HTTP server that serves stateful virtual services: one
 * StatefulStubHandler per contract file, keyed by the file's canonical path, plus a default
 * handler built from the features passed in. start loads services from specsDir and the given
 * paths, creates log files, starts the engine without blocking and then watches directories. The
 * FileWatcher calls back into onFileChanged, which restarts, adds or drops services as files
 * change. externalReferences maps each spec to the files it references, so a change to a shared
 * file restarts every spec using it, and those files' directories are excluded from the watcher.
 * registerSpecDirectory adds a directory at runtime, after which registered directories handle
 * every change inside or above them.
 */
package io.ralraro.openapi.internal.stateful

import application.StubLoaderEngine
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import io.ktor.http.HttpMethod
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngineEnvironmentBuilder
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticResources
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.plugins.cors.CORSConfig
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.doublereceive.DoubleReceive
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.Configuration
import io.ralraro.core.Feature
import io.ralraro.core.VirtualServiceConfiguration
import io.ralraro.core.config.LoggingConfiguration
import io.ralraro.core.isContractFile
import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.HttpLogMessage
import io.ralraro.core.log.LogDirectory
import io.ralraro.core.log.LogStrategy
import io.ralraro.core.log.TextFilePrinter
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.log.newLogger
import io.ralraro.core.route.modules.HealthCheckModule
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.internal.newline
import io.ralraro.openapi.internal.application.watch.FileWatcher
import io.ralraro.openapi.internal.application.watch.MethodValidator
import io.ralraro.openapi.internal.application.watch.VirtualServiceCommand
import io.ralraro.openapi.internal.application.watch.registerSpecDirectoryRoute
import io.ralraro.openapi.internal.application.vs.dto.SpecDirectoryRegistration
import io.ralraro.stub.ContractStub
import io.ralraro.stub.badRequest
import io.ralraro.stub.endPointFromHostAndPort
import io.ralraro.stub.respondToKtorHttpResponse
import io.ralraro.test.LegacyHttpClient
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * gracePeriod is in milliseconds and is passed to the engine's stop both as the grace period and
 * as the timeout.
 */
class StubServer(
    host: String = "127.0.0.1",
    port: Int = 9000,
    features: List<Pair<Feature, List<ScenarioStub>>> = emptyList(),
    internal val specsDir: File? = null,
    private val specPaths: List<String> = emptyList(),
    private val logDir: File? = null,
    internal val logMode: VirtualServiceConfiguration.VSLogMode,
    private val configFilePath: String = Configuration.configFilePath,
    private val gracePeriod: Long = 2000
) : ContractStub {
    companion object {
        /**
         * Each extractor returns a message for a scenario it rejects and null for one it accepts.
         */
        private val errorExtractors = listOf(MethodValidator())

        /**
         * Runs every extractor over every scenario of every feature and returns null when none
         * report anything. Otherwise it returns one report, logging it first: two messages give a
         * header preceded by two blank lines, then the messages joined by newlines.
         */
        fun List<Pair<Feature, List<ScenarioStub>>>.collectErrors(): String? {
            val errors = flatMap { (feature, _) -> feature.scenarios }.flatMap { scenario ->
                errorExtractors.mapNotNull { it.validate(scenario) }
            }
            return errors.takeIf { it.isNotEmpty() }?.joinToString(newline())?.let { details ->
                val report = buildString {
                    append(newline() + newline() + "The following errors were found in the specifications:" + newline())
                    append(details)
                }
                consoleLog(Exception(report))
                report
            }
        }
    }

    private val featureStubs = features
    private val stubLoaderEngine = StubLoaderEngine()
    private var fileWatcher: FileWatcher? = null
    /**
     * Canonical directories added through registerSpecDirectory. While any exist,
     * handleSpecRequest requires a spec id header.
     */
    private val registeredPaths: MutableSet<Path> = ConcurrentHashMap.newKeySet()

    /**
     * Keys are canonical contract file paths, which are also the spec ids that requests must send.
     */
    internal val services = ConcurrentHashMap<String, StatefulStubHandler>()
    /**
     * For each spec id, the absolute normalized paths of the files its features reference. These
     * drive restarts and watcher exclusions.
     */
    private val externalReferences = ConcurrentHashMap<String, Set<Path>>()
    private val loggers = ConcurrentHashMap<String, LogStrategy>()
    /**
     * Built eagerly during construction. Any failure, including one from validation or example
     * logging, is turned into an empty handler carrying a setup diagnostic, so creating the server
     * does not throw. The collectErrors report is only logged here.
     */
    internal val defaultService: StatefulStubHandler = run {
        val diagnostics = DiagnosticCollector()
        runCatching {
            featureStubs.collectErrors()
            logExamples(featureStubs)
            StatefulStubHandler(featureStubs.map { it.first }, featureStubs.flatMap { it.second }, configFilePath, problems = diagnostics)
        }.getOrElse { throwable ->
            if (diagnostics.snapshot().isEmpty()) diagnostics.record(buildInitError(throwable))
            createEmptyService(diagnostics)
        }
    }

    /**
     * The connector for host and port is declared inside the module configuration in
     * configureApplication.
     */
    private val environment = applicationEngineEnvironment { configureEngine(host, port, this) }
    private val engine = embeddedServer(Netty, environment) { configureNetty(this) }
    /**
     * Points at the same host and port the server listens on.
     */
    override val client: LegacyHttpClient = LegacyHttpClient(endPointFromHostAndPort(host, port, null))

    /**
     * Order matters: the "vs" logger is set before anything logs. Fallback entries are added after
     * spec-directory entries, so on a key clash the default service wins. Log files exist before
     * the services are published. An engine start failure is only logged, and file watching still
     * begins.
     */
    fun start() = VirtualServiceCommand.runWithLogMode(logMode) {
        initLogger()
        val loadedServices = loadSpecDirServices() + createFallbackServices()
        createLogFiles(loadedServices.keys)
        services.putAll(loadedServices)
        registerFeaturesByPath()
        runCatching { engine.start(wait = false) }.onFailure { consoleLog(it, "Error starting the server: ") }
        watchFiles(loadedServices.keys)
    }

    private fun registerFeaturesByPath() {
        // fileWatcher is still null during start, so this only records references; watchPaths
        // applies the exclusions later.
        featureStubs.groupBy { File(it.first.path).canonicalPath }.forEach { (path, features) ->
            registerReferences(path, features.map { it.first })
        }
    }

    private fun loadSpecDirServices(): Map<String, StatefulStubHandler> {
        // Without specsDir nothing is loaded. Spec files that fail to load still get an empty
        // service with diagnostics rather than being dropped.
        val specFiles = specsDir?.let { findContractFiles(it) } ?: return emptyMap()
        return loadServices(specFiles, mode = ServiceMountMode.MOUNT_EMPTY_SERVICE)
    }

    private fun createFallbackServices(): Map<String, StatefulStubHandler> {
        // Every feature file, every specification file and every explicit spec path maps to the
        // single defaultService. A request for any of these ids therefore reaches the same
        // handler.
        val paths = (collectFeaturePaths(featureStubs) + specPaths.map { File(it).canonicalFile.absolutePath }).toSet()
        return paths.associate { File(it).canonicalFile.absolutePath to defaultService }
    }

    /**
     * First each path is loaded with throwOnError. A failing file referenced by some successfully
     * loaded spec is not counted as a failure, since it is typically a fragment such as a shared
     * schema rather than a standalone spec. With REJECT, the first remaining failure is rethrown
     * before any state changes. With MOUNT_EMPTY_SERVICE, each remaining failure is loaded again
     * without throwing, which yields an empty service that carries the diagnostic.
     */
    private fun loadServices(paths: Collection<String>, mode: ServiceMountMode): Map<String, StatefulStubHandler> {
        val loadResults = paths.associateWith { runCatching { loadService(it, throwOnError = true) } }
        val loaded = loadResults.mapNotNull { (path, result) -> result.getOrNull()?.let { path to it } }.toMap()
        val references = loaded.mapValues { (_, service) -> collectExternalReferenceFiles(service.features) }
        val referencedByLoaded = references.values.flatten().toSet()
        val newFailures = loadResults.filter { it.value.isFailure && Path.of(it.key) !in referencedByLoaded }
        if (mode == ServiceMountMode.REJECT && newFailures.isNotEmpty()) throw newFailures.values.first().exceptionOrNull()!!
        externalReferences.putAll(references)
        val empty = when (mode) {
            ServiceMountMode.MOUNT_EMPTY_SERVICE -> newFailures.keys.associateWith { loadService(it) }
            ServiceMountMode.REJECT -> emptyMap()
        }
        return loaded + empty
    }

    private fun collectFeaturePaths(features: List<Pair<Feature, List<ScenarioStub>>>): Set<String> {
        return features.map { it.first }.flatMap {
            // The specification path is included only when the feature has one.
            listOfNotNull(File(it.path).absolutePath, it.specification?.let(::File)?.absolutePath)
        }.toSet()
    }

    private fun watchFiles(files: Set<String>) = VirtualServiceCommand.runWithLogMode(logMode) {
        if (specsDir == null && files.isEmpty()) return@runWithLogMode
        logger.log("Watching for changes in the files:${newline()}${files.joinToString(newline())}")
        // With specsDir only that directory is watched. Otherwise the parent directory of each
        // file is watched, and two files in the same directory give that directory twice.
        val directoriesToWatch = if (specsDir == null) {
            files.map { File(it).canonicalFile.parentFile.path }
        } else {
            setOf(specsDir.canonicalFile.path)
        }
        watchPaths(directoriesToWatch.map { File(it).toPath() })
    }

    /**
     * A single watcher is created lazily and reused. Exclusions are refreshed before start is
     * called, and start is called again on every invocation.
     */
    @Synchronized private fun watchPaths(paths: List<Path>) {
        val watcher = fileWatcher ?: FileWatcher().also { fileWatcher = it }
        watcher.watch(paths)
        updateWatcherPaths(watcher)
        watcher.start(verbose = false, callback = PathCallback(this))
    }

    @Synchronized
    internal fun registerSpecDirectory(specDir: String): SpecDirectoryRegistration {
        // The directory must be absolute and existing; each failing check throws
        // IllegalArgumentException before any state changes.
        require(specDir.isNotBlank()) { "specsDir must be a nonempty absolute directory path" }
        val directory = Path.of(specDir)
        require(directory.isAbsolute) { "specsDir must be an absolute directory path" }
        require(Files.isDirectory(directory)) { "Specs directory does not exist: $specDir" }

        // toRealPath resolves symbolic links, so ids match the canonical paths produced by
        // findContractFiles.
        val canonicalDirectory = directory.toRealPath()
        val contractFiles = findContractFiles(canonicalDirectory.toFile())
        // Only files not already served are loaded. REJECT makes one bad file abort the whole
        // registration before any service is mounted.
        services.putAll(loadServices(contractFiles.filter { !services.containsKey(it) }, ServiceMountMode.REJECT))
        watchPaths(listOf(canonicalDirectory))
        registeredPaths.add(canonicalDirectory)
        // Drops services under this directory whose files no longer exist in it.
        unloadServicesUnder(canonicalDirectory, contractFiles)
        // The returned list holds the directory's contract files that now have a service, sorted
        // by path.
        return SpecDirectoryRegistration(
            canonicalDirectory.toString(),
            contractFiles.filter { services.containsKey(it) }.sorted()
        )
    }

    /**
     * Path.startsWith compares whole name elements, so a service under /specs-old is not treated
     * as under /specs. Watcher exclusions are refreshed only when something was removed.
     */
    private fun unloadServicesUnder(directory: Path, keep: Set<String>) {
        val removed = services.keys.filter { Path.of(it).startsWith(directory) && it !in keep }.toSet()
        removed.forEach { specId ->
            services.remove(specId)
            externalReferences.remove(specId)
        }
        if (removed.isNotEmpty()) fileWatcher?.let(::updateWatcherPaths)
    }

    /**
     * Rescans the directory. A served spec restarts when the change is the spec itself, a
     * directory above it, or one of its referenced files or a directory above them. A new file is
     * loaded only if no spec references it; if that load fails, the failure is logged and the file
     * stays unserved. Services whose files have disappeared are removed last.
     */
    private fun reloadAffectedServices(specsDir: Path, changedPath: Path) {
        val contractFiles = findContractFiles(specsDir.toFile())
        contractFiles.forEach { specPath ->
            if (services.containsKey(specPath)) {
                val affected = Path.of(specPath).startsWith(changedPath) ||
                    externalReferences[specPath].orEmpty().any { it == changedPath || it.startsWith(changedPath) }
                if (affected) restartService(specPath) else return@forEach
            } else if (externalReferences.values.none { Path.of(specPath) in it }) {
                runCatching { loadService(specPath, throwOnError = true) }.onSuccess { service ->
                    registerReferences(specPath, service.features)
                    services[specPath] = service
                }.onFailure { consoleLog(it, "Could not load $specPath") }
            }
        }
        unloadServicesUnder(specsDir, contractFiles)
    }

    /**
     * Paths are canonicalized first so they compare equal to service keys. Changes inside or above
     * a registered directory are handled there alone. Otherwise every spec referencing the changed
     * path, or a file below it, is restarted. A directory is then expanded into its contract
     * files, each handled recursively; monitors are reentrant, so the synchronized recursion does
     * not deadlock. A plain file is restarted or registered.
     */
    @Synchronized internal fun onFileChanged(path: Path) {
        VirtualServiceCommand.runWithLogMode(logMode) {
            initLogger()
            val normalizedPath = path.toFile().canonicalFile.toPath()
            if (handleOverlappingPaths(normalizedPath)) return@runWithLogMode

            externalReferences.forEach { (specId, externalReferenceFiles) ->
                if (externalReferenceFiles.any { referencePath ->
                    referencePath == normalizedPath || referencePath.startsWith(normalizedPath)
                }) {
                    restartService(specId)
                }
            }
            if (normalizedPath.toFile().isDirectory) {
                // Directories that hold referenced files, or lie above or below such a directory,
                // are not expanded, so fragments there are not registered as specs.
                if (isUnderExternalReferenceDir(normalizedPath)) return@runWithLogMode
                findContractFiles(normalizedPath.toFile()).forEach { onFileChanged(Path.of(it)) }
            } else if (normalizedPath.toFile().isFile) {
                registerNewSpecFile(normalizedPath)
            }
        }
    }

    /**
     * A failed reload keeps the existing handler and its references untouched. When the id has no
     * service, the reload is skipped but its references are still recorded.
     */
    private fun restartService(specId: String) {
        logger.log("Restarting the virtual service for '$specId'..")
        services[specId].let { service ->
            runCatching {
                val (features, scenarios) = loadStubs(specId, throwOnError = true)
                service?.reload(features, scenarios)
                registerReferences(specId, features)
            }.onFailure {
                VirtualServiceCommand.runWithLogMode(logMode) { consoleLog(it, "Could not reload '$specId'; retaining its last successfully loaded service.") }
            }.onSuccess {
                VirtualServiceCommand.runWithLogMode(logMode) { consoleLog("Virtual service restarted for '$specId'") }
            }
        }
    }

    /**
     * With throwOnError the failure propagates, after a diagnostic has been recorded if none
     * existed. Otherwise the failure is logged and an empty service holding the diagnostic is
     * returned, so the spec id stays routable.
     */
    private fun loadService(specId: String, throwOnError: Boolean = false): StatefulStubHandler {
        val diagnostics = DiagnosticCollector()
        return runCatching {
            val (features, scenarios) = loadStubs(specId, throwOnError)
            StatefulStubHandler(features, scenarios, configFilePath, problems = diagnostics)
        }.getOrElse { throwable ->
            if (diagnostics.snapshot().isEmpty()) diagnostics.record(buildInitError(throwable))
            if (throwOnError) throw throwable
            VirtualServiceCommand.runWithLogMode(logMode) {
                consoleLog(throwable, "Error while creating virtual service for the spec: $specId. No requests could be served with proper responses until the relevant issue is fixed. Registering an empty virtual service.")
            }
            createEmptyService(diagnostics)
        }
    }

    private fun buildInitError(throwable: Throwable): StatefulMockDiagnostic {
        // The exception message is used when present; otherwise a fixed fallback text.
        return StatefulMockDiagnostic(
            phase = DiagnosticPhase.SETUP,
            category = DiagnosticCategory.CONFIGURATION,
            diagnosticCode = "service.initialization.failed",
            message = throwable.message ?: "Virtual service could not be initialized"
        )
    }

    private fun createEmptyService(diagnostics: DiagnosticCollector = DiagnosticCollector()): StatefulStubHandler {
        return StatefulStubHandler(emptyList(), emptyList(), problems = diagnostics)
    }

    private fun registerReferences(specPath: String, features: List<Feature>) {
        // Replaces, rather than merges, the spec's previous reference set, then refreshes watcher
        // exclusions if a watcher exists.
        externalReferences[specPath] = collectExternalReferenceFiles(features)
        fileWatcher?.let(::updateWatcherPaths)
    }

    private fun collectExternalReferenceFiles(features: List<Feature>): Set<Path> {
        // Absolute, normalized paths let the prefix checks in onFileChanged and
        // reloadAffectedServices compare by path element.
        return features.flatMap { it.externalReferenceFiles }.map { Path.of(it).toAbsolutePath().normalize() }.toSet()
    }

    private fun updateWatcherPaths(watcher: FileWatcher) {
        // The parent directory of every referenced file is excluded, deduplicated across specs.
        watcher.excludePaths(externalReferences.values.flatten().mapNotNull { it.parent }.distinct())
    }

    /**
     * True when path equals, contains or lies inside the parent directory of any referenced file.
     * Example: for a reference /a/common/x.yaml and a change at /a, /a/common starts with /a, so
     * the result is true.
     */
    private fun isUnderExternalReferenceDir(path: Path): Boolean {
        return externalReferences.values.flatten().any { parent ->
            parent.parent?.let { it == path || it.startsWith(path) || path.startsWith(it) } == true
        }
    }

    /**
     * With throwOnError, a loader exception propagates, and an empty result or any validator
     * message becomes an IllegalArgumentException through require. Without it, a loader failure
     * yields two empty lists.
     */
    private fun loadStubs(specId: String, throwOnError: Boolean = false): Pair<List<Feature>, List<ScenarioStub>> {
        return VirtualServiceCommand.runWithLogMode(logMode) {
            val result = runCatching {
                stubLoaderEngine.loadStubs(listOf(ContractPathData("", specId)), emptyList(), configFilePath, false)
            }.onFailure { consoleLog(it, "Error while loading stubs for the spec: $specId") }
            val loadedFeatureStubs = if (throwOnError) result.getOrThrow() else result.getOrNull() ?: emptyList()

            if (throwOnError) {
                require(loadedFeatureStubs.isNotEmpty()) { "No API specifications could be loaded from $specId" }
                loadedFeatureStubs.collectErrors()?.let { message -> require(false) { message } }
            }

            logExamples(loadedFeatureStubs)
            loadedFeatureStubs.map { it.first } to loadedFeatureStubs.flatMap { it.second }
        }
    }

    /**
     * Lists external example files and the keys of inline examples; this only logs and changes no
     * state.
     */
    private fun logExamples(featureStubs: List<Pair<Feature, List<ScenarioStub>>>) = VirtualServiceCommand.runWithLogMode(logMode) {
        val scenarioStubs = featureStubs.flatMap { it.second }
        val features = featureStubs.map { it.first }
        logger.log("${newline()}External examples:")
        if (scenarioStubs.isEmpty()) logger.log("  No external examples found.") else {
            logger.log("  Injecting the following external examples into the stub server's state:")
            scenarioStubs.forEach { logger.log("  ${it.filePath ?: ""}") }
        }
        logger.log("${newline()}Inline examples:")
        if (features.any { it.stubsFromExamples.isNotEmpty() }.not()) logger.log("  No inline examples found.") else {
            logger.log("  Injecting the following inline examples into the stub server's state:")
            features.forEach { feature -> feature.stubsFromExamples.keys.forEach { logger.log("  $it") } }
        }
    }

    /**
     * The placeholder is written only when no file exists, so existing logs are kept. A failure
     * for one spec is logged and the others continue.
     */
    private fun createLogFiles(specPaths: Set<String>) = VirtualServiceCommand.runWithLogMode(logMode) {
        val logDir = logDir ?: return@runWithLogMode
        specPaths.forEach { specPath ->
            runCatching {
                val logFile = logDir.resolve(logFileName(specPath))
                if (!logFile.exists()) {
                    logFile.appendText("Request-Response logs will be available here.")
                }
            }.onFailure { consoleLog(it, "Error creating log file for spec path '$specPath'. This may lead to issues in logging requests and responses for this spec.") }
        }
    }

    private fun findContractFiles(dir: File): Set<String> {
        // Walks the whole tree and returns canonical paths, the same form used as service keys.
        return dir.walkTopDown().filter { it.isContractFile() }.map { it.canonicalPath }.toSet()
    }

    /**
     * Delegates to the String extension of the same name imported from io.ralraro.core, adding a
     * check that the path is a regular file.
     */
    private fun File.isContractFile(): Boolean {
        return isFile && absolutePath.isContractFile()
    }

    // Returns true when the change lies inside or above a registered specs directory and was handled there.
    private fun handleOverlappingPaths(normalizedPath: Path): Boolean {
        // Matches registered directories that contain the changed path and those lying inside it.
        val overlappingRegisteredPaths = registeredPaths.filter {
            normalizedPath.startsWith(it) || it.startsWith(normalizedPath)
        }
        if (overlappingRegisteredPaths.isEmpty()) return false
        // Only the outermost matches are rescanned. For example, with /s and /s/sub both
        // registered, a change to /s/sub/a.yaml reloads only /s, which already covers /s/sub.
        overlappingRegisteredPaths.filter { candidate ->
            overlappingRegisteredPaths.none { other -> other != candidate && candidate.startsWith(other) }
        }.forEach { reloadAffectedServices(it, normalizedPath) }
        return true
    }

    private fun registerNewSpecFile(normalizedPath: Path) {
        val specId = normalizedPath.toString()
        // Non-contract files are skipped with a console message.
        if (!specId.isContractFile()) {
            consoleLog("Skipping restart for '$specId' as it is not a valid contract file.")
            return
        }
        if (services.containsKey(specId)) {
            restartService(specId)
            return
        }
        // Files referenced by another spec are fragments of that spec and get no service of their
        // own.
        if (externalReferences.values.any { normalizedPath in it }) return
        logger.log("Spec file '$specId' is not in the list of watched files. Registering the same...")
        // Loads without throwing, so a broken new file is still mounted as an empty service with
        // its diagnostic.
        val service = loadService(specId)
        registerReferences(specId, service.features)
        services[specId] = service
        createLogFiles(setOf(specId))
    }

    // The placeholder written by createLogFiles and the logger's own file share this name.
    private fun logFileName(specId: String): String =
        if (File(specId).isAbsolute) "${File(specId).name}-${specId.hashCode()}.log" else "$specId.log"

    internal fun loggerFor(specId: String): LogStrategy {
        // computeIfAbsent creates at most one logger per id and reuses it afterwards.
        return loggers.computeIfAbsent(specId) { createLogger(specId) }
    }

    private fun createLogger(specId: String): LogStrategy {
        val config = LoggingConfiguration.from(LoggingConfiguration.Companion.LoggingFromOpts(false))
        // A file printer is added only when logDir is set and the id is nonblank; otherwise output
        // goes to the console alone.
        val pathLogger = if (logDir != null && specId.isNotBlank()) {
            val printer = TextFilePrinter(
                LogDirectory(logDir, logFileName(specId))
            )
            newLogger(listOf(ConsolePrinter, printer), config)
        } else {
            newLogger(listOf(ConsolePrinter), config)
        }
        return pathLogger
    }

    internal fun initLogger() {
        // Assigns the shared global logger, so general server messages go to the "vs" logger and,
        // with logDir set, to vs.log.
        logger = loggerFor("vs")
    }

    fun stop() {
        // The watcher stops first, so no callbacks arrive while the engine shuts down. Services
        // themselves are not cleared.
        fileWatcher?.stop()
        engine.stop(gracePeriod, gracePeriod)
        registeredPaths.clear()
        externalReferences.clear()
    }

    fun getRegisteredPathCount(): Int = registeredPaths.size

    /**
     * Zero before any watcher exists.
     */
    fun getWatchedFileCount(): Int = fileWatcher?.getWatchedCount() ?: 0

    override fun setExpectation(json: String) = Unit

    override fun close() {}

    /**
     * The module runs when the engine starts, not when the environment is built.
     */
    private fun configureEngine(host: String, port: Int, applicationEngineEnvironmentBuilder: ApplicationEngineEnvironmentBuilder) {
        applicationEngineEnvironmentBuilder.module {
            configureApplication(applicationEngineEnvironmentBuilder, host, port, this)
        }
    }

    private fun configureApplication(applicationEngineEnvironmentBuilder: ApplicationEngineEnvironmentBuilder, host: String, port: Int, application: Application) {
        // DoubleReceive allows the request body to be read more than once, for example once for
        // logging and once for matching.
        application.install(DoubleReceive)
        application.install(ContentNegotiation) {
            configureContentNegotiation(this)
        }

        application.install(CORS) {
            configureCors(this)
        }

        application.routing {
            configureRoutes(this)
        }

        // Every call in the Call phase goes through HandleRequestCoroutine, which receives this
        // server and the pipeline context.
        application.intercept(ApplicationCallPipeline.ApplicationPhase.Call) { HandleRequestCoroutine(this@StubServer)(this, it) }

        // Initialize health check module
        HealthCheckModule.configureHealthCheckModule(application)

        applicationEngineEnvironmentBuilder.connector {
            this.host = host
            this.port = port
        }
    }

    private fun configureRoutes(routing: Routing) {
        // The spec-directory registration route is installed first; a static swagger-ui bundle is
        // then served from the root.
        routing.registerSpecDirectoryRoute(SpecRegistrationFunction(this))
        routing.staticResources("/", "swagger-ui")
        // The overlaid spec route exists only without a specs directory and when the default
        // service has features; this is decided once at engine start.
        if (specsDir == null && defaultService.features.isNotEmpty()) {
            val features = defaultService.features
            routing.get("/openapi.yaml", SpecOverlayHandler(features)::handle)
        }
    }

    private fun configureNetty(configuration: NettyApplicationEngine.Configuration) {
        // Sets the Netty worker thread group size for processing calls to 20.
        configuration.callGroupSize = 20
    }


    private fun configureContentNegotiation(config: ContentNegotiationConfig) {
        config.jackson {
            configureMapper(this)
        }
    }

    private fun configureMapper(objectMapper: ObjectMapper) {
        // Unknown JSON properties are ignored instead of failing deserialization, and output is
        // pretty-printed.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT)
    }

    private fun configureCors(config: CORSConfig) {
        config.allowMethod(HttpMethod.Options)
        config.allowMethod(HttpMethod.Get)
        config.allowMethod(HttpMethod.Post)
        config.allowMethod(HttpMethod.Put)
        config.allowMethod(HttpMethod.Delete)
        config.allowMethod(HttpMethod.Patch)
        // Any origin, any request header and credentials are allowed for the six listed methods.
        config.allowHeaders { true }
        config.allowCredentials = true
        config.allowNonSimpleContentTypes = true
        config.anyHost()
    }

    // Returns true when an error response has already been sent for the call.
    internal suspend fun handleSpecRequest(pipelineContext: PipelineContext<Unit, ApplicationCall>, specId: String, httpLogMessage: HttpLogMessage): Boolean {
        // A blank id is rejected only in directory mode, meaning specsDir is set or a directory
        // has been registered. Otherwise the method returns false without responding, leaving the
        // call for later handling.
        if (specId.isBlank()) {
            if (specsDir != null || registeredPaths.isNotEmpty()) {
                val ktorHttpResponse = badRequest("Missing required 'X-Ralraro-Spec-Id' header in the request. Please include a valid spec ID to identify which specification to use for this request.")
                httpLogMessage.addResponseWithCurrentTime(ktorHttpResponse)
                respondToKtorHttpResponse(pipelineContext.context, ktorHttpResponse)
                return true
            }
        }

        val specService = services[specId]
        // A nonblank id with no service gets a 400 response; the response is recorded on the log
        // message before it is sent.
        if (specId.isNotBlank() && specService == null) {
            val ktorHttpResponse = badRequest("Could not find a request handler for the specId '$specId'")
            httpLogMessage.addResponseWithCurrentTime(ktorHttpResponse)
            respondToKtorHttpResponse(pipelineContext.context, ktorHttpResponse)
            return true
        }
        return false
    }

}
