/*
 * Serves each HTTP request that reaches the virtual service. It records a license use, turns the
 * Ktor call into a request, and sends that request to a per-spec or default stub handler held by
 * StubServer, then writes the stub's response back. Failures become 400 or 500 responses. One
 * HttpLogMessage collects the request and response for the whole call. The logger is switched per
 * spec id before delegation, and the finally block logs the message and calls initLoggerFor on
 * every path, including early returns.
 */
package io.ralraro.openapi.internal.stateful

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.VirtualServiceConfiguration
import io.ralraro.core.log.HttpLogMessage
import io.ralraro.core.log.logger
import io.ralraro.core.log.setLogger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.route.modules.HealthCheckModule
import io.ralraro.core.utilities.Utilities
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.openapi.internal.Newlines
import io.ralraro.stub.CouldNotParseRequest
import io.ralraro.stub.badRequest
import io.ralraro.stub.internalServerError
import io.ralraro.stub.ktorHttpRequestToHttpRequest
import io.ralraro.stub.respondToKtorHttpResponse

internal class HandleRequestCoroutine(private val stubServer: StubServer) {
    suspend operator fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val logMessage = HttpLogMessage()

        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.MOCK, listOf(RalraroProtocol.HTTP), emptySet())

        val call = pipeline.context

        try {
            val savedRequest = ktorHttpRequestToHttpRequest(call)
            logMessage.addRequestWithCurrentTime(savedRequest)

            // Health check requests return before any service lookup and without a response
            // written here; the finally block still logs them.
            if (HealthCheckModule.isHealthCheckRequest(savedRequest)) return

            when {
                // A POST to this path writes no response here and goes straight on to the finally
                // block.
                savedRequest.method == "POST" && savedRequest.path == "/_ralraro/virtual-service/spec-directories" -> {}
                stubServer.services.isEmpty() -> badRequest("No specifications mounted").let {
                    logMessage.addResponseWithCurrentTime(it)
                    respondToKtorHttpResponse(call, it)
                    return
                }
                else -> {
                    // A missing header gives an empty id, which is blank, so handler selection
                    // below falls to the default service or to null.
                    val savedSpecId = savedRequest.headers["X-Ralraro-Spec-Id"] ?: ""
                    // This is set before delegation, so anything the delegate logs goes to the
                    // spec's logger.
                    setLogger(stubServer.loggerFor(savedSpecId))

                    // Stop here when the delegate reports the request as handled
                    val handled = stubServer.handleSpecRequest(pipeline, savedSpecId, logMessage)
                    if (handled) return

                    // With header "orders", the handler is services["orders"], or null if that id
                    // is not mounted. With no header and specsDir null, it is defaultService. With
                    // no header and specsDir set, it is null, which gives a 400.
                    val savedHandler = when {
                        savedSpecId.isNotBlank() -> stubServer.services[savedSpecId]
                        stubServer.specsDir == null -> stubServer.defaultService
                        else -> null
                    }

                    if (savedHandler == null) {
                        badRequest("Could not serve the request due to invalid spec or unavailable request handler for the provided request.").let {
                            logMessage.addResponseWithCurrentTime(it)
                            respondToKtorHttpResponse(call, it)
                        }
                        return
                    }
                    val stubResponse = savedHandler.stubResponseFor(savedRequest).response
                    // The stub's delay is passed along with the response, and the log entry is
                    // completed only after responding.
                    respondToKtorHttpResponse(
                        call,
                        stubResponse.response,
                        stubResponse.delayInMilliSeconds,
                    )

                    // In REQUEST_RESPONSE mode only the HTTP response is recorded, with the
                    // current time; otherwise the whole stub response object is added.
                    when (stubServer.logMode) {
                        VirtualServiceConfiguration.VSLogMode.REQUEST_RESPONSE -> logMessage.addResponseWithCurrentTime(stubResponse.response)
                        else -> logMessage.addResponse(stubResponse)
                    }
                }
            }
        } catch (contractException: ContractException) {
            // ContractException and CouldNotParseRequest are caught before Throwable, so they
            // become 400 responses rather than 500.
            badRequest(contractException.report()).let {
                logMessage.addResponseWithCurrentTime(it)
                respondToKtorHttpResponse(call, it)
            }
        } catch (exception: CouldNotParseRequest) {
            badRequest("Could not parse request").let {
                logMessage.addResponseWithCurrentTime(it)
                respondToKtorHttpResponse(call, it)
            }
        } catch (throwable: Throwable) {
            // The 500 body is the cause message, a blank line, then the full stack trace.
            internalServerError(Utilities.exceptionCauseMessage(throwable) + Newlines.newline() + Newlines.newline() + throwable.stackTraceToString()).let {
                logMessage.addResponseWithCurrentTime(it)
                respondToKtorHttpResponse(call, it)
            }
        } finally {
            logger.log(logMessage)
            stubServer.initLogger()
        }
    }
}
