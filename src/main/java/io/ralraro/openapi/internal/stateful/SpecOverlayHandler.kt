/*
 * Reads the spec file, merges its implicit overlay content into the text, and writes the rewritten
 * spec to the Ktor response pipeline.
 */
package io.ralraro.openapi.internal.stateful

import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.responseType
import io.ktor.util.InternalAPI
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfoImpl
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Feature
import java.io.File
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

// Responds with the first feature's spec file after applying its implicit overlay.
internal class SpecOverlayHandler(
    private val features: List<Feature>,
) {
    /**
     * Opt-in is needed because typeOf(...).javaType is an experimental stdlib API.
     */
    @OptIn(ExperimentalStdlibApi::class, InternalAPI::class)
    suspend fun handle(
        pipelineContext: PipelineContext<Unit, ApplicationCall>,
        unit: Unit,
    ) {
        // first() throws on an empty list, so at least one feature is required, and only the first
        // one's spec is served.
        val specPath = features.first().path
        val overlayContent =
            OpenApiSpecification.getImplicitOverlayContent(
                specPath,
            )
        // The overlay is applied to the raw file text, not to a parsed model, so the response
        // keeps the file's own layout apart from the overlay's changes.
        val originalSpec = File(specPath).readText()
        val rewrittenSpec =
            OpenApiSpecification.applyOverlay(
                originalSpec,
                overlayContent,
            )

        val call = pipelineContext.context
        val body: Any = rewrittenSpec
        // Raw content and byte arrays go out as they are; anything else is declared as String so
        // the response pipeline knows which type to render.
        if (body !is OutgoingContent && body !is ByteArray) {
            call.response.responseType = typeInfoImpl(typeOf<String>().javaType, String::class, typeOf<String>())
        }

        // Hands the body straight to the response pipeline.
        call.response.pipeline.execute(call, body)
    }
}
