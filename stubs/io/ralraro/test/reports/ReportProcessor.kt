/* Stand-in for the outside library io.ralraro.test (report processors): written from this project's callers, called
 * members only. A processor writes its reports for the data it was built with, under the given configuration. */
package io.ralraro.test.reports

import io.ralraro.core.RalraroConfig

interface ReportProcessor<T> {
    fun process(config: RalraroConfig)
}
