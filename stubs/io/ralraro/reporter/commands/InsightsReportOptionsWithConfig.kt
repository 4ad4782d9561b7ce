/* Stand-in for the outside library io.ralraro.reporter (commands): written from this project's callers, called members only.
 * The insights report options plus the path of the config file to run with. */
package io.ralraro.reporter.commands

import picocli.CommandLine.Option
import java.io.File

class InsightsReportOptionsWithConfig : InsightsReportOptions() {
    @field:Option(names = ["--config"], description = ["Path to the config file."])
    var configPath: String? = null

    override fun validate() {
        super.validate()
        configPath?.let { require(File(it).isFile) { "Config file $it does not exist." } }
    }
}
