/*
 * Handles a request to fix the examples of an OpenAPI spec. It reads the fix request from the body
 * and resolves its spec path to a file. It then gives the examples service that file, the whole
 * request and the working directory. The result goes straight into the response pipeline with a
 * declared type.
 */
package io.ralraro.studio.internal.core.studio.proxy

import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.responseType
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import io.ktor.util.InternalAPI
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesFixRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesFixResponse
import io.ralraro.studio.internal.core.studio.service.ProxyServiceLocator
import java.io.File
import kotlin.reflect.typeOf

internal object ExamplesFixHandler {
    @OptIn(InternalAPI::class)
    suspend fun handleFix(
        ctx: PipelineContext<Unit, ApplicationCall>,
        body: Unit
    ) {
        val call = ctx.context
        // A null body gives a content-transformation error, so the service only ever sees a parsed
        // request.
        val request = call.receiveNullable<OpenApiExamplesFixRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<OpenApiExamplesFixRequest>())
        // Resolution failures are unwrapped into a thrown exception, so an unknown spec path ends
        // the call here.
        val specFile = File(request.specFile).let { resolveSpecFile(it).unwrapOrContractException() }
        val response: Any = ProxyServiceLocator.from(ctx).examplesService()
            .fixExamples(specFile, request, ProxyServiceLocator.from(ctx).workingDirectory())
        // A declared type is needed only for objects the serializer must convert, so content that
        // is already encoded skips this step.
        if (response !is OutgoingContent && response !is ByteArray) {
            call.response.responseType = typeInfo<OpenApiExamplesFixResponse>()
        }
        call.response.pipeline.execute(call, response)
    }
}
