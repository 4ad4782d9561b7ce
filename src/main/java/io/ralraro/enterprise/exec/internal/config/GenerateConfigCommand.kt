/*
 * The `config generate` command and what it shares with the MCP generate_config tool: generateConfig
 * writes a new version 3 config for one OpenAPI system under test and its named dependencies. The
 * helpers validate dependency names and derive fallback names from specification file names, so every
 * name returned starts with a letter followed by letters, digits, '_' or '-'.
 */
package io.ralraro.enterprise.exec.internal.config

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import io.ralraro.openapi.internal.application.ServerType
import io.ralraro.reporter.parsing.jacksonYamlMapper
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Callable
import picocli.CommandLine

private const val RESERVED_PORT = 9999

internal const val DEPENDENCY_SERVER_TYPE_DESCRIPTION =
    "OpenAPI: stateful or stateless (default: stateless). Kafka AsyncAPI: in-memory or external (default: in-memory); required for serverless AsyncAPI."

/**
 * Returns the trimmed text after checking it, so " orders " yields "orders"; anything else throws
 * IllegalArgumentException.
 */
fun requireDependencyName(value: String): String {
    val name = value.trim()
    require(Regex("[A-Za-z][A-Za-z0-9_-]*").matches(name)) {
        "$value is not a valid dependency name. Use letters, digits, '_' or '-', starting with a letter."
    }
    return name
}

/**
 * Runs of other characters become '-', so "order api.yaml" at index 0 gives "order-api-1"; a stem
 * not starting with a letter, like "1spec.yaml", gives "dependency-1".
 */
internal fun derivedDependencyName(file: File, index: Int): String = requireDependencyName(
    "${file.name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9_-]+"), "-").trim('-')
        .takeIf { it.firstOrNull()?.isLetter() == true } ?: "dependency"}-${index + 1}"
)

/** One dependency of a config to generate, as given, before its specification is read. */
internal data class GeneratedDependency(
    val name: String,
    val specification: File,
    val baseUrl: String? = null,
    val serverOverrides: DependencyServerOverrides = DependencyServerOverrides(),
)

/**
 * Writes a version 3 config at configFile, refusing an existing file unless overwrite is set: one
 * shared local source, the system under test as service `systemUnderTest` tested at its base URL, and
 * each dependency as a service of its name mocked on dependencyHost:dependencyPort (a Kafka server
 * given for the dependency takes the place of that address). The config is validated before it
 * replaces anything; the SHA-256 of the written file is returned.
 */
internal fun generateConfig(
    configFile: File,
    systemUnderTest: File,
    systemUnderTestBaseUrl: String,
    dependencies: List<GeneratedDependency>,
    dependencyHost: String = "localhost",
    dependencyPort: Int = 8090,
    overwrite: Boolean = false,
): String {
    val target = configFile.absoluteFile.canonicalFile
    require(overwrite || !target.exists()) { "${target.path} already exists and overwrite was not requested; config was not written." }
    require(dependencyPort != RESERVED_PORT) { "Port $RESERVED_PORT is reserved for the AsyncAPI mock API; choose another dependency port." }
    val sutProtocol = SpecificationProtocol.from(systemUnderTest)
    require(sutProtocol.supportsBaseUrl) {
        "$systemUnderTestBaseUrl is not valid for ${systemUnderTest.path} because ${sutProtocol.displayName} does not support baseUrl."
    }
    validateDependencyBaseUrl(systemUnderTestBaseUrl)
    val inputs = dependencies.map { dependency ->
        val name = requireDependencyName(dependency.name)
        require(name != "systemUnderTest") { "systemUnderTest is reserved and cannot be used as a dependency name." }
        val protocol = SpecificationProtocol.from(dependency.specification)
        dependency.baseUrl?.let {
            require(protocol.supportsBaseUrl) { "$it is not valid for ${dependency.specification.path} because ${protocol.displayName} does not support baseUrl." }
            validateDependencyBaseUrl(it)
        }
        DependencyInput(name, dependency.specification, dependency.baseUrl, protocol, dependency.serverOverrides.validatedFor(protocol))
    }
    inputs.groupBy { it.name }.entries.firstOrNull { it.value.size > 1 }?.let { (name, _) ->
        throw IllegalArgumentException("Dependency $name is given more than once.")
    }

    val generator = RalraroConfigGenerator(target.parentFile)
    val root = JsonNodeFactory.instance.objectNode().put("version", 3)
    val components = JsonNodeFactory.instance.objectNode()
    components.putObject("sources").set<JsonNode>("localSource", generator.localSourceNode())
    val services = components.putObject("services")
    val runOptions = components.putObject("runOptions")
    services.set<JsonNode>(
        "systemUnderTest",
        generator.dependencyServiceNode(
            DependencyInput("systemUnderTest", systemUnderTest, null, sutProtocol, ValidatedDependencyServerOverrides.OpenApi(ServerType.STATELESS)),
        ),
    )
    runOptions.putObject("systemUnderTestTest").putObject("openapi").put("type", "test").put("baseUrl", systemUnderTestBaseUrl)
    root.putObject("systemUnderTest").putObject("service")
        .put("\$ref", "#/components/services/systemUnderTest")
        .putObject("runOptions").put("\$ref", "#/components/runOptions/systemUnderTestTest")
    if (inputs.isNotEmpty()) {
        val selections = root.putObject("dependencies").putArray("services")
        inputs.forEach { dependency ->
            services.set<JsonNode>(dependency.name, generator.dependencyServiceNode(dependency))
            runOptions.set<JsonNode>("${dependency.name}Mock", generator.dependencyRunOptionsNode(dependency, dependencyHost, dependencyPort))
            selections.addObject().putObject("service")
                .put("\$ref", "#/components/services/${dependency.name}")
                .putObject("runOptions").put("\$ref", "#/components/runOptions/${dependency.name}Mock")
        }
    }
    root.set<JsonNode>("components", components)

    target.parentFile.mkdirs()
    val temporary = Files.createTempFile(target.parentFile.toPath(), ".ralraro-generate-", ".yaml")
    return try {
        Files.writeString(temporary, jacksonYamlMapper().writeValueAsString(root))
        keepPermissions(temporary, target.toPath())
        // The editor reads back and validates the rendered config (schema and version 3) before it is moved into place.
        RalraroConfigEditor(temporary.toFile())
        Files.move(temporary, target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        ConfigFileIdentity.sha256(target)
    } finally {
        Files.deleteIfExists(temporary)
    }
}

@CommandLine.Command(
    name = "generate",
    mixinStandardHelpOptions = true,
    description = ["Generate a version 3 config for a system under test and its dependencies."],
    footer = [
        "Examples:",
        "  ralraro config generate --system-under-test-specification api.yaml --system-under-test-base-url http://localhost:8080 \\",
        "    --dependency-name orders --dependency-specification orders.yaml --dependency-name events --dependency-specification events.yaml",
    ]
)
internal class GenerateConfigCommand : Callable<Int> {
    @CommandLine.Spec
    private lateinit var commandSpec: CommandLine.Model.CommandSpec

    @CommandLine.Option(names = ["--config"], description = ["Configuration to write. Default: \${DEFAULT-VALUE}."], paramLabel = "< file>", defaultValue = "ralraro.yaml")
    private lateinit var config: File

    @CommandLine.Option(names = ["--system-under-test-specification"], required = true, description = ["Readable local OpenAPI specification of the system under test."], paramLabel = "< file>")
    private lateinit var systemUnderTest: File

    @CommandLine.Option(names = ["--system-under-test-base-url"], required = true, description = ["Base URL the system under test is tested at."], paramLabel = "<url>")
    private lateinit var baseUrl: String

    @CommandLine.ArgGroup(exclusive = false, multiplicity = "0..*", heading = "%nNamed dependency (repeatable; keep each group's flags together):%n")
    private var namedDependencies: MutableList<NamedDependencyOptions> = mutableListOf()

    @CommandLine.Option(names = ["--dependency"], description = ["Dependency specification, named after its file (repeatable)."], paramLabel = "< file>")
    private var dependencies: MutableList<File> = mutableListOf()

    @CommandLine.Option(names = ["--dependency-host"], description = ["Host the dependency mocks listen on. Default: \${DEFAULT-VALUE}."], defaultValue = "localhost")
    private lateinit var dependencyHost: String

    @CommandLine.Option(names = ["--dependency-port"], description = ["Port the dependency mocks listen on. Default: \${DEFAULT-VALUE}."], defaultValue = "8090")
    private var dependencyPort: Int = 8090

    @CommandLine.Option(names = ["--overwrite"], description = ["Replace an existing configuration."])
    private var overwrite = false

    override fun call(): Int = execute(commandSpec) {
        val named = namedDependencies.map {
            GeneratedDependency(it.name, it.specification, it.baseUrl, DependencyServerOverrides(it.server, it.serverProtocol, it.serverType))
        }
        val unnamed = dependencies.mapIndexed { index, file -> GeneratedDependency(derivedDependencyName(file, index), file) }
        generateConfig(config, systemUnderTest, baseUrl, named + unnamed, dependencyHost, dependencyPort, overwrite)
        commandSpec.commandLine().out.println(config.canonicalPath)
    }
}
