/*
 * A GraphQL step's operation read against its schema: the query text, the operation it runs, the
 * parsed document and one entry per root field it selects. Each root field carries a scenario
 * whose response body is that field's GraphqlResponsePattern.
 */
package io.ralraro.arazzo.internal.graphql

import graphql.language.Document
import graphql.language.Field
import graphql.schema.GraphQLSchema
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario

data class ArazzoGraphQLRootField(val fieldName: String, val aliasOrName: String, val field: Field, val scenario: Scenario)

data class ArazzoGraphQLOperation(
    val document: String,
    val operationName: String?,
    val parsedDocument: Document,
    val rootFields: List<ArazzoGraphQLRootField>,
    val resolver: Resolver,
    val resolver3: GraphQLSchema,
)
