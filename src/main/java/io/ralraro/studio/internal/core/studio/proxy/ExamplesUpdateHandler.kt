/*
 * Handles a request to change one example of an OpenAPI spec. The JSON body is read into an update
 * request and its spec path is resolved to a file. That file goes to the examples service with the
 * working directory, example id, new content and the bundled specs file. The service's result is
 * written back through Ktor's response pipeline.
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
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesUpdateRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesUpdateResponse
import io.ralraro.studio.internal.core.studio.service.ProxyServiceLocator
import java.io.File
import kotlin.reflect.typeOf

internal object ExamplesUpdateHandler {
    @OptIn(InternalAPI::class)
    suspend fun handleUpdate(
        ctx: PipelineContext<Unit, ApplicationCall>,
        body: Unit
    ) {
        val call = ctx.context
        // A missing or null body is turned into a content-transformation error, so the service is
        // never called without a request.
        val request = call.receiveNullable<OpenApiExamplesUpdateRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<OpenApiExamplesUpdateRequest>())
        // A spec path that cannot be resolved stops the handler here with an exception, before any
        // example is touched.
        val specFile = File(request.specFile).let { resolveSpecFile(it).unwrapOrContractException() }
        val bundledSpecsFile = File(ProxyServiceLocator.from(ctx).bundledSpecsPath())
        val response: Any = ProxyServiceLocator.from(ctx).examplesService().updateExample(
            specFile,
            ProxyServiceLocator.from(ctx).workingDirectory(),
            request.exampleId,
            request.exampleContent,
            bundledSpecsFile
        )
        // Raw content and byte arrays are sent as they are, and any other result is declared as an
        // update response so the serializer knows its type.
        if (response !is OutgoingContent && response !is ByteArray) {
            call.response.responseType = typeInfo<OpenApiExamplesUpdateResponse>()
        }
        // These are the steps Ktor's respond performs, run by hand so that the response type set
        // above is used.
        call.response.pipeline.execute(call, response)
    }
}
