/*
 * A GraphQL source description (an SDL file). resolveOperation reads a step's query against the
 * schema: the operation it names (or its only one) must exist, and each root field it selects must
 * be a field of the query or mutation type. Requests go to the settings' base URL for the source.
 */
package io.ralraro.arazzo.internal.workflow

import graphql.language.Field
import graphql.language.OperationDefinition
import graphql.parser.Parser
import graphql.schema.GraphQLSchema
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.graphql.ArazzoGraphQLOperation
import io.ralraro.arazzo.internal.graphql.ArazzoGraphQLRootField
import io.ralraro.arazzo.internal.parser.models.step.ApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.GraphQLStepObject
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.graphql.internal.pattern.GraphqlResponsePattern
import io.ralraro.graphql.internal.spec.FeatureLoader
import java.io.File

data class GraphQLServer(val baseUrl: String)

class GraphQLApiData(apiName: String, specPath: String, settings: ArazzoSettings) : ApiBuilder<GraphQLSchema, ArazzoGraphQLOperation>(apiName, specPath, settings) {
    /**
     * Reads the SDL file through FeatureLoader, takes its specification text (an empty string when
     * there is none), and builds one schema from that single-item list.
     */
    override fun readSpec(): GraphQLSchema = FeatureLoader.schemaOf(listOf(FeatureLoader.load(File(specPath).path).toFeature().specification.orEmpty()))

    override fun accepts(step: ApiStepObject): Boolean = step is GraphQLStepObject

    fun resolveServer(): GraphQLServer = GraphQLServer(baseUrlOr { null })

    fun resolveOperation(step: GraphQLStep): ArazzoGraphQLOperation {
        val schema = loadSpec()
        val query = step.graphqlOperation.query
        // A query that fails to parse becomes a ContractException that carries the step id and the
        // parser's message, instead of the parser's own exception.
        val document = try {
            Parser.parse(query)
        } catch (e: Exception) {
            throw ContractException("Step ${step.stepId} has an invalid GraphQL query: ${e.message}")
        }
        val operations = document.getDefinitionsOfType(OperationDefinition::class.java)
        val name = step.graphqlOperation.operationName
        // With an operationName, the first operation of that name is taken. Without one, the
        // document must hold exactly one operation. For example, "query A {…} query B {…}" with no
        // name fails, because singleOrNull gives null.
        val operation = (if (name != null) operations.firstOrNull { it.name == name } else operations.singleOrNull())
            ?: throw ContractException(if (name != null) "The query of step ${step.stepId} has no operation $name" else "The query of step ${step.stepId} must hold exactly one operation, or name one")
        // Subscriptions are checked against the subscription type and mutations against the
        // mutation type; everything else uses the query type. A schema that lacks the needed root
        // type fails here.
        val rootType = when (operation.operation) {
            OperationDefinition.Operation.MUTATION -> schema.mutationType
            OperationDefinition.Operation.SUBSCRIPTION -> schema.subscriptionType
            else -> schema.queryType
        } ?: throw ContractException("The schema of '$apiName' has no ${operation.operation.name.lowercase()} type")
        // Only direct Field selections are listed. Fragment spreads and inline fragments at the
        // root are neither checked nor turned into root fields.
        val rootFields = operation.selectionSet.getSelectionsOfType(Field::class.java).map { field ->
            if (field.name != "__typename" && rootType.getFieldDefinition(field.name) == null) {
                throw ContractException("Field '${field.name}' of step ${step.stepId} is not a field of ${rootType.name} in '$apiName'")
            }
            // Each root field gets its own scenario, named after the root type and field (for
            // example "Query.pet"). It is a POST that expects a 200 whose body follows the GraphQL
            // response pattern for that field.
            val scenario = Scenario(
                name = "${rootType.name}.${field.name}",
                httpRequestPattern = HttpRequestPattern(method = "POST"),
                httpResponsePattern = HttpResponsePattern(status = 200, body = GraphqlResponsePattern(rootType.name, field.name)),
            )
            // The second argument is the alias when one is given, else the name. For example, "p:
            // pet" passes pet and p.
            ArazzoGraphQLRootField(field.name, field.alias ?: field.name, field, scenario)
        }
        // Returns the query text as written, the chosen operation's name (null for an anonymous
        // one), the parsed document, the checked root fields, a new Resolver and the schema.
        return ArazzoGraphQLOperation(query, operation.name, document, rootFields, Resolver(), schema)
    }
}
