/*
 * Adds a POST endpoint that passes the posted specsDir to a caller-supplied registration function
 * and responds 200 with its result. Every failure other than cancellation becomes a 400 with a
 * single "error" entry.
 */
@file:JvmName("SpecDirectoryRoutes")

package io.ralraro.openapi.internal.application.watch

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ralraro.openapi.internal.application.vs.dto.SpecDirectoryRegistration
import io.ralraro.openapi.internal.application.vs.dto.SpecDirectoryRegistrationRequest
import java.nio.file.InvalidPathException
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf

const val specDirectoriesPath = "/_ralraro/virtual-service/spec-directories"

fun Route.registerSpecDirectoryRoute(registerSpecDirectory: (String) -> SpecDirectoryRegistration) {
    post(specDirectoriesPath) {
        try {
            // A missing body is turned into a content-transform failure so it is answered by the
            // BadRequestException branch, like malformed JSON.
            val request = call.receiveNullable<SpecDirectoryRegistrationRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<SpecDirectoryRegistrationRequest>())
            call.respond(HttpStatusCode.OK, registerSpecDirectory(request.specsDir))
        } catch (error: CancellationException) {
            throw error
        } catch (error: BadRequestException) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Expected a JSON object containing specsDir"))
        } catch (error: InvalidPathException) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "specsDir is not a valid directory path"))
        } catch (error: Exception) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to (error.message ?: "Could not register specsDir")))
        }
    }
}
