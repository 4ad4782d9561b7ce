/* Stand-in for the outside library io.ralraro.core (working directory, report and virtual-service settings): written from this project's callers, called members only. */
package io.ralraro.core

import java.io.File

/** The directory where contracts fetched from a source are kept. */
class WorkingDirectory(val path: String = ".ralraro") {
    val file: File get() = File(path)
}

class VirtualServiceConfiguration {
    enum class VSLogMode { ALL, REQUEST_RESPONSE }
}

/** Where contracts come from ("git", "filesystem", "web"). */
data class SourceProvider(private val providerName: String) {
    fun name(): String = providerName
}

/** When a coverage report counts as passing. */
data class SuccessCriteria(
    val minThresholdPercentage: Int? = null,
    val maxMissedEndpointsInSpec: Int? = null,
    val enforce: Boolean? = null,
)

/** The report section of the configuration. */
data class ReportConfiguration(
    val successCriteria: SuccessCriteria? = null,
    val excludedEndpoints: List<String>? = null,
) {
    companion object {
        val default = ReportConfiguration(SuccessCriteria(0, 0, false), emptyList())
    }
}
