/*
 * The GraphQL operation a step sends: the query document, the operation to run when the document
 * holds several, and the request "extensions", either as a literal map or picked by a selector
 * from an earlier value.
 */
package io.ralraro.arazzo.internal.parser.models.step.graphql

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionSelector

@JsonInclude(JsonInclude.Include.NON_NULL)
data class GraphQLOperationObject(
    val query: String,
    val operationName: String? = null,
    @get:JsonProperty("extensions") @param:JsonProperty("extensions") val requestExtensions: Map<String, ArazzoValue>? = null,
    val extensionsSelector: ExpressionSelector? = null,
)
