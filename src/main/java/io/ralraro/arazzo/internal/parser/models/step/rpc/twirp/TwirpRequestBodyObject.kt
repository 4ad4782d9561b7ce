/*
 * Holds a Twirp RPC step's request body as Jackson binds it: an optional content type, payload and
 * replacement list, with every other key kept as an extension.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.twirp

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.HasExtensions
import io.ralraro.arazzo.internal.parser.models.ReplacementElement

/**
 * Every declared property defaults to null, so a body that omits any of them still deserializes.
 */
data class TwirpRequestBodyObject(
    @JsonProperty("contentType") val contentType: TwirpContentType? = null,
    @JsonProperty("payload") val payload: ArazzoValue? = null,
    @JsonProperty("replacements") val replacements: List<ReplacementElement>? = null,
    @JsonIgnore private val extensions: Extensions = Extensions()
) : HasExtensions {
    /**
     * Jackson calls this for each key not bound to a declared property, so unknown keys go to the
     * extensions holder instead of failing.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    /**
     * Serializes the stored extensions as top-level keys beside the declared properties.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}
