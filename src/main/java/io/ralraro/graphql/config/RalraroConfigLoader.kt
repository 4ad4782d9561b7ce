/*
 * Loads the Ralraro configuration and resolves the report directory used for GraphQL.
 */
package io.ralraro.graphql.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.configFilePath
import java.io.File
import java.nio.file.Path

fun loadRalraroConfig(): RalraroConfig = try {
    File(configFilePath).toRalraroConfig()
} catch (e: Exception) {
    RalraroConfig.invoke()
}

fun RalraroConfig.reportDirFor(): Path = getReportDirPath("graphql")
