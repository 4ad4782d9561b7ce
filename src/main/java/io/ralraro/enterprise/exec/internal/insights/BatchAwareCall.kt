/*
 * Lets a Ktor call build its JSON response ahead of time and write it later, while all other
 * ApplicationCall members delegate to the wrapped call. stageResponse serializes the body at once
 * and keeps only the latest staged response. sendStagedResponse does nothing if nothing was
 * staged. Otherwise it adds the request id and a no-store cache header before writing the JSON,
 * plus a Bearer WWW-Authenticate challenge when the status is 401. handleBatch joins the two steps
 * by letting respondServerNotReady2 stage a response and then sending it.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/**
 * Wraps a call so that a response can be staged first and sent later.
 */
internal class BatchAwareCall(val delegate: ApplicationCall) : ApplicationCall by delegate {
    private var pendingResponse: BatchResponse? = null

    fun stageResponse(status: HttpStatusCode, body: Any, requestId: String) {
        pendingResponse = BatchResponse(
            status = status,
            json = objectMapper.writeValueAsString(body),
            requestId = requestId
        )
    }

    suspend fun sendStagedResponse() {
        val staged = pendingResponse ?: return
        if (staged.status == HttpStatusCode.Unauthorized) {
            response.headers.append(
                HttpHeaders.WWWAuthenticate,
                "Bearer realm=\"Skeptic Server\""
            )
        }
        response.headers.append("X-Request-Id", staged.requestId)
        response.headers.append("Cache-Control", "no-store")
        respondText(staged.json, ContentType.Application.Json, staged.status)
    }

    /**
     * Lets respondServerNotReady2 stage a response for the given context, then sends whatever was staged.
     */
    suspend fun handleBatch(missingFailureContext: String) {
        respondServerNotReady2(this, missingFailureContext)
        sendStagedResponse()
    }

    private data class BatchResponse(val status: HttpStatusCode, val json: String, val requestId: String)
}
