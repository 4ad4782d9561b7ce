/* Stand-in for the outside library io.ralraro.core.config.v3 (the version 3 config): written from this project's callers,
 * called members only.
 * The system under test and each dependency select a service (inline or `$ref` to components.services) and its run
 * options (on the selection or the service); a service's definitions each name a source (filesystem folder, relative to
 * the config's folder, or git repository) and its specs (a path, or an object with id and path, maybe wrapped in `spec`).
 * Run options hold one object per protocol (openapi, asyncapi, graphql, arazzo) with a `specs` list keyed by spec id.
 * General settings sit under ralraro.settings, the virtual service under ralraro.virtualService and the report under
 * ralraro.governance.report. */
package io.ralraro.core.config.v3

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ralraro.core.RalraroConfig
import io.ralraro.core.ReportConfiguration
import io.ralraro.core.VirtualServiceConfiguration.VSLogMode
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.config.RalraroSpecConfig
import io.ralraro.core.defaultReportDirPath
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.gitCloneDirectory
import io.ralraro.reporter.model.SpecType
import java.io.File
import java.nio.file.Path

class RalraroConfigV3Impl(
    private val root: JsonNode = JsonNodeFactory.instance.objectNode(),
    private val configDirectory: File = File("."),
    private val reportOverride: ReportConfiguration? = null,
) : RalraroConfig() {
    private val settings = root.at("/ralraro/settings")
    private val virtualService = root.at("/ralraro/virtualService")
    private val reportNode = root.at("/ralraro/governance/report")

    /** A service as selected, with its run options. */
    private class Selected(val service: JsonNode, val runOptions: JsonNode)

    /** One configured specification and the source it comes from. */
    private class Spec(val id: String, val path: String, val source: ContractSource, val node: JsonNode)

    private val systemUnderTest = listOf(root.at("/systemUnderTest/service")).filterNot { it.isMissingNode }.map(::select)
    private val dependencies = root.at("/dependencies/services").map { select(it.path("service")) }

    private fun resolve(node: JsonNode): JsonNode {
        val reference = node.path("\$ref").asText()
        return if (reference.startsWith("#/")) root.at(reference.removePrefix("#")) else node
    }

    private fun select(selection: JsonNode): Selected {
        val service = resolve(selection)
        return Selected(service, resolve(selection.get("runOptions") ?: service.path("runOptions")))
    }

    private fun JsonNode.text(): String? = takeIf { it.isValueNode }?.asText()?.takeIf { it.isNotBlank() }

    private fun specsOf(selected: Selected): List<Spec> = selected.service.path("definitions").flatMap { item ->
        val definition = item.path("definition")
        val source = resolve(definition.path("source"))
        val git = source.path("git")
        val contractSource = if (git.isObject) {
            ContractSource(gitRepositoryURL = git.path("url").asText(), branch = git.path("branch").text())
        } else {
            val directory = source.at("/filesystem/directory").text()?.let { configDirectory.resolve(it) } ?: configDirectory
            ContractSource(directory = directory.canonicalPath)
        }
        definition.path("specs").map { entry ->
            val spec = entry.get("spec") ?: entry
            val path = if (entry.isTextual) entry.asText() else spec.path("path").asText()
            Spec(spec.path("id").text() ?: path, path, contractSource, spec)
        }
    }

    private fun Spec.file(): File = source.directory?.let { File(it).resolve(path) }
        ?: File(gitCloneDirectory(WorkingDirectory().path, source.gitRepositoryURL!!), path)

    private fun Spec.isFor(file: File): Boolean {
        val canonical = file.canonicalFile
        if (source.directory != null) return canonical == file().canonicalFile
        return canonical.invariantSeparatorsPath.endsWith("/" + File(path).normalize().invariantSeparatorsPath)
    }

    /** The entry for [spec] in the `specs` list of each protocol of the run options. */
    private fun Selected.runOptionEntries(spec: Spec): List<JsonNode> = runOptions.toList().flatMap { protocol ->
        protocol.path("specs").map { it.get("spec") ?: it }.filter { it.path("id").asText() == spec.id }
    }

    private fun JsonNode.toMap(): Map<String, Any?> = mapper.convertValue(this, Map::class.java)
        .entries.associate { (key, value) -> key.toString() to value }

    private fun specConfig(services: List<Selected>, file: File, specType: SpecType): RalraroSpecConfig? {
        for (selected in services) {
            val spec = specsOf(selected).firstOrNull { it.isFor(file) } ?: continue
            val options = selected.runOptions.path(specType.value).takeIf { it.isObject } ?: return RalraroSpecConfig(null, null)
            val entry = options.path("specs").map { it.get("spec") ?: it }.firstOrNull { it.path("id").asText() == spec.id }
            return RalraroSpecConfig(options.toMap() - "specs", entry?.let { RalraroSpecConfig.Spec(it.toMap()) })
        }
        return null
    }

    override fun testConfigFor(file: File, specType: SpecType): RalraroSpecConfig? = specConfig(systemUnderTest, file, specType)

    override fun stubConfigFor(file: File, specType: SpecType): RalraroSpecConfig? = specConfig(dependencies, file, specType)

    override fun mockSpecDefinitionFor(specFile: File): RalraroSpecConfig.Spec? =
        dependencies.flatMap(::specsOf).firstOrNull { it.isFor(specFile) && it.node.isObject }?.let { RalraroSpecConfig.Spec(it.node.toMap()) }

    /** The file of the mocked specification whose id is [mockId]. */
    fun getMockSpecificationFor(mockId: String): File? = dependencies.flatMap(::specsOf).firstOrNull { it.id == mockId }?.file()

    override fun getStubStrictMode(file: File): Boolean? = dependencies.firstNotNullOfOrNull { selected ->
        specsOf(selected).firstOrNull { it.isFor(file) }?.let { spec ->
            (selected.runOptionEntries(spec) + selected.runOptions.toList()).map { it.path("strictMode") }
                .firstOrNull { it.isBoolean }?.asBoolean()
        }
    }

    /** The sources of all specifications, each with its test (system under test) and stub (dependency) entries. */
    fun contractSources(): List<ContractSource> {
        fun entries(services: List<Selected>, stub: Boolean) = services.flatMap { selected ->
            specsOf(selected).map { spec ->
                val port = selected.runOptionEntries(spec).map { it.path("port") }.firstOrNull { it.isInt }?.asInt()
                Triple(spec.source, stub, ContractSourceEntry(spec.path, spec.node.path("supportingInterface").asBoolean(false), port))
            }
        }
        return (entries(systemUnderTest, false) + entries(dependencies, true)).groupBy { it.first }.map { (source, items) ->
            source.copy(
                testContracts = items.filterNot { it.second }.map { it.third },
                stubContracts = items.filter { it.second }.map { it.third },
            )
        }
    }

    /** The example folders of the services that list [specFile]. */
    fun examplesDirsFor(specFile: File): List<File> = (systemUnderTest + dependencies)
        .filter { selected -> specsOf(selected).any { it.isFor(specFile) } }
        .flatMap(::exampleDirs)

    private fun exampleDirs(selected: Selected): List<File> = selected.service.at("/data/examples")
        .flatMap { it.path("directories").mapNotNull { directory -> directory.text() } }
        .map { configDirectory.resolve(it) }

    override val examples: List<String> get() = dependencies.flatMap(::exampleDirs).map { it.path }.distinct()

    override fun getMatchBranchEnabled(): Boolean =
        settings.path("matchBranch").takeIf { it.isBoolean }?.asBoolean() ?: Flags.getBooleanValue("MATCH_BRANCH", false)

    override val stubStartTimeoutInMilliseconds: Long
        get() = settings.path("stubStartTimeoutInMilliseconds").takeIf { it.isNumber }?.asLong() ?: 20_000L

    override val ignoreInlineExamples: Boolean
        get() = settings.path("ignoreInlineExamples").takeIf { it.isBoolean }?.asBoolean()
            ?: Flags.getBooleanValue("IGNORE_INLINE_EXAMPLES", false)

    override val virtualServiceNonPatchableKeys: Set<String>
        get() = virtualService.path("nonPatchableKeys").mapNotNull { it.text() }.toSet()

    override fun getVirtualServiceHost(): String? = virtualService.path("host").text()

    override fun getVirtualServicePort(): Int? = virtualService.path("port").takeIf { it.isInt }?.asInt()

    override fun getVirtualServiceLogMode(): VSLogMode? = virtualService.path("logMode").text()?.let { VSLogMode.valueOf(it) }

    override fun getVirtualServiceSpecsDirPath(): String? = virtualService.path("specsDirPath").text()

    override fun getVirtualServiceLogsDirPath(): String? = virtualService.path("logsDirPath").text()

    override fun getVirtualServiceSpecs(): List<String>? =
        virtualService.path("specs").takeIf { it.isArray }?.mapNotNull { it.text() }

    override val report: ReportConfiguration? = reportOverride
        ?: reportNode.takeIf { it.isObject }?.let { mapper.convertValue(it, ReportConfiguration::class.java) }

    override fun updateReportConfiguration(reportConfiguration: ReportConfiguration): RalraroConfig =
        RalraroConfigV3Impl(root, configDirectory, reportConfiguration)

    /** The folder for reports of kind [name], under ralraro.governance.report.outputDirectory or the default. */
    override fun getReportDirPath(name: String): Path =
        (reportNode.path("outputDirectory").text()?.let { Path.of(it) } ?: defaultReportDirPath).resolve(name)

    private companion object {
        val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
