/*
 * Holds one labelled request and response exchange within a step. The raw request, response and
 * result getters are ignored, so Jackson writes those three fields as text through the annotated
 * getter methods.
 */
package io.ralraro.arazzo.external

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import io.ralraro.core.Result

data class InteractionResult(
    val label: String,
    @get:JsonIgnore val request: RequestType,
    val requestTime: Long,
    @get:JsonIgnore val response: ResponseType? = null,
    val responseTime: Long? = null,
    @get:JsonIgnore val result: Result
) {
    @JsonGetter("request")
    fun requestAsText(): String = request.toLogString()

    @JsonGetter("response")
    fun responseAsText(): String? = response?.toLogString()

    @JsonGetter("result")
    fun resultAsText(): String = result.reportString()
}
