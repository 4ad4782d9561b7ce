/*
 * Gives a studio route its services: the OpenAPI examples service over the loaded configuration,
 * the working directory and the bundled specs path.
 */
package io.ralraro.studio.internal.core.studio.service

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.context.StudioServices
import io.ralraro.studio.internal.core.studio.context.services

class ProxyServiceLocator private constructor(private val services: StudioServices) {
    fun examplesService() = OpenApiExamplesService(services.options)

    fun workingDirectory(): String = services.workingDirectory

    fun bundledSpecsPath(): String = services.bundledSpecsPath

    companion object {
        fun from(ctx: PipelineContext<Unit, ApplicationCall>) = ProxyServiceLocator(ctx.services)
    }
}
