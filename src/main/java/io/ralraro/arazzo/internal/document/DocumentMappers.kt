/*
 * The Jackson mapper that writes Arazzo documents and flows as JSON.
 */
package io.ralraro.arazzo.internal.document

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.reporter.parsing.jacksonJsonMapper

object DocumentMappers {
    fun objectMapper(): ObjectMapper = jacksonJsonMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
}
