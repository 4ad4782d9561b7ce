/*
 * The proxy's traffic as the studio sees it. ProxyData is one recorded exchange, its content types
 * taken from the messages' headers; in JSON the messages appear in their example form.
 * ProxyDataRequest names exchanges by method, path, response status and both content types.
 * ProxyTrafficEvent is the JSON event published for each exchange, and ProxyGenerated tells where
 * the proxy wrote its recordings and which example folders the configuration names for them.
 */
package io.ralraro.studio.internal.core.studio.dto

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.io.File

data class ProxyData(
    val path: String,
    val method: String,
    val status: Int,
    @get:JsonIgnore val request: HttpRequest,
    @get:JsonIgnore val response: HttpResponse,
    val requestContentType: String? = request.getHeader("Content-Type"),
    val responseContentType: String? = response.getHeader("Content-Type")
) {
    @get:JsonProperty("http-request")
    val requestJson: Any? get() = request.toJSON().toNativeValue()

    @get:JsonProperty("http-response")
    val responseJson: Any? get() = response.toJSON().toNativeValue()
}

data class ProxyDataRequest(
    val method: String,
    val path: String,
    val response: Int,
    val requestContentType: String? = null,
    val responseContentType: String? = null
)

@Serializable
data class ProxyTrafficEvent(
    val method: String,
    val path: String,
    val status: Int,
    val requestContentType: String?,
    val responseContentType: String?,
    val request: JsonElement,
    val response: JsonElement
) {
    constructor(data: ProxyData) : this(
        data.method, data.path, data.status, data.requestContentType, data.responseContentType,
        Json.parseToJsonElement(data.request.toJSON().toUnformattedString()),
        Json.parseToJsonElement(data.response.toJSON().toUnformattedString())
    )
}

data class ProxyGenerated(@get:JsonIgnore val file: File, @get:JsonIgnore val options: RalraroConfig) {
    val recordings: String get() = file.path
    val exists: Boolean get() = file.isFile
    val examplesDirectories: List<String> get() = options.examples
}
