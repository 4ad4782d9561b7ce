/*
 * What a studio route reads about its server: `config` holds the data directory setting and
 * `services` the session's proxy manager, the loaded configuration, the working directory and the
 * bundled specs path. StudioServer keeps both in the application's attributes.
 */
package io.ralraro.studio.internal.core.studio.context

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.application
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.proxy.ProxyManager

class StudioConfig(@Volatile var dataDirectory: String?) {
    fun dataDirectory(): String? = dataDirectory
}

class StudioServices(
    val proxyManager: ProxyManager,
    val options: RalraroConfig,
    val workingDirectory: String,
    val bundledSpecsPath: String
)

val studioConfigKey = AttributeKey<StudioConfig>("StudioConfig")
val studioServicesKey = AttributeKey<StudioServices>("StudioServices")

val PipelineContext<Unit, ApplicationCall>.config: StudioConfig get() = application.attributes[studioConfigKey]
val PipelineContext<Unit, ApplicationCall>.services: StudioServices get() = application.attributes[studioServicesKey]
