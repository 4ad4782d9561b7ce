/* Stand-in for the outside library io.ralraro.core (configuration): written from this project's callers, called members only.
 * The settings of ralraro.yaml (or ralraro.json), where that file is, and how it is loaded. */
package io.ralraro.core

import io.ralraro.core.config.RalraroSpecConfig
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.config.v3.RalraroConfigV3Impl
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.SpecType
import java.io.File
import java.nio.file.Path

/** What callers read from a loaded configuration; RalraroConfig() is the configuration of an empty file. */
abstract class RalraroConfig protected constructor() {
    @get:JvmName("matchBranchEnabledValue")
    val matchBranchEnabled: Boolean get() = getMatchBranchEnabled()

    abstract fun getMatchBranchEnabled(): Boolean
    abstract val stubStartTimeoutInMilliseconds: Long
    abstract val ignoreInlineExamples: Boolean
    abstract val virtualServiceNonPatchableKeys: Set<String>
    /** The example directories of the mocked services. */
    abstract val examples: List<String>
    abstract val report: ReportConfiguration?
    abstract fun updateReportConfiguration(reportConfiguration: ReportConfiguration): RalraroConfig
    abstract fun getReportDirPath(name: String): Path
    abstract fun testConfigFor(file: File, specType: SpecType): RalraroSpecConfig?
    abstract fun stubConfigFor(file: File, specType: SpecType): RalraroSpecConfig?
    /** The entry of a mocked specification in its service definition. */
    abstract fun mockSpecDefinitionFor(specFile: File): RalraroSpecConfig.Spec?
    abstract fun getStubStrictMode(file: File): Boolean?
    abstract fun getVirtualServiceHost(): String?
    abstract fun getVirtualServicePort(): Int?
    abstract fun getVirtualServiceLogMode(): VirtualServiceConfiguration.VSLogMode?
    abstract fun getVirtualServiceSpecsDirPath(): String?
    abstract fun getVirtualServiceLogsDirPath(): String?
    abstract fun getVirtualServiceSpecs(): List<String>?

    companion object {
        operator fun invoke(): RalraroConfig = RalraroConfigV3Impl()
    }
}

/** The config file path in use: the one set last, else the CONFIG_FILE_PATH system property, else the file in the current directory. */
object Configuration {
    private var explicitPath: String? = null

    @get:JvmName("configFilePathValue")
    @set:JvmName("configFilePathAssign")
    var configFilePath: String
        get() = explicitPath ?: System.getProperty("CONFIG_FILE_PATH") ?: getConfigFileName()
        set(value) {
            explicitPath = value
        }

    fun getConfigFilePath(): String = configFilePath

    fun setConfigFilePath(path: String) {
        configFilePath = path
    }
}

private val configFileNames = listOf("ralraro.yaml", "ralraro.yml", "ralraro.json")

/** The first config file present in the current directory, else ralraro.yaml. */
fun getConfigFileName(): String = configFileNames.firstOrNull { File(it).isFile } ?: configFileNames.first()

@get:JvmName("configFileNameValue")
val configFileName: String get() = getConfigFileName()

fun getConfigFilePath(): String = Configuration.configFilePath

@get:JvmName("configFilePathValue")
val configFilePath: String get() = getConfigFilePath()

val defaultReportDirPath: Path = Path.of("build", "reports", "ralraro")

fun loadRalraroConfig(): RalraroConfig = File(getConfigFilePath()).toRalraroConfig()

/** The config at [configFilePath] (null: the one in use) if that file exists, else the default one. */
fun loadRalraroConfigIfAvailableElseDefault(configFilePath: String? = null): RalraroConfig =
    loadRalraroConfigOrNull(configFilePath ?: getConfigFilePath(), false) ?: RalraroConfig()

/** Null when the file is absent, unless its path was given explicitly. */
fun loadRalraroConfigOrNull(configFilePath: String, explicitlySpecified: Boolean): RalraroConfig? {
    val file = File(configFilePath)
    if (file.isFile) return file.toRalraroConfig()
    if (explicitlySpecified) throw ContractException("Ralraro config file $configFilePath does not exist")
    return null
}

fun String.loadRalraroConfigOrNull(): RalraroConfig? = loadRalraroConfigOrNull(this, false)

fun RalraroConfig?.orDefault(): RalraroConfig = this ?: RalraroConfig()
