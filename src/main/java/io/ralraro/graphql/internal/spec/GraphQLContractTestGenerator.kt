/*
 * The contract tests of a GraphQL feature: one per example, sending its request, and one per field of the query and
 * mutation types, sending a generated operation (required arguments as variables with generated values; the
 * field's scalar and enum fields and, two levels deep, its object fields, each object with __typename). A test
 * passes when the server answers 200 with a JSON body whose data fits the operation and that has no errors.
 */
package io.ralraro.graphql.internal.spec

import graphql.schema.GraphQLFieldDefinition
import graphql.schema.GraphQLFieldsContainer
import graphql.schema.GraphQLObjectType
import graphql.schema.GraphQLSchema
import graphql.schema.GraphQLType
import graphql.schema.GraphQLTypeUtil
import graphql.schema.GraphQLUnionType
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.pattern.toFailure
import io.ralraro.core.utilities.toValue
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.test.ContractTest
import io.ralraro.test.HttpClient

/**
 * Tests are built eagerly; the returned sequence only wraps lists that are already complete.
 */
object GraphQLContractTestGenerator {
    /**
     * The schema is built once and shared by every test. Example tests come first, then one
     * generated test per root field.
     */
    fun generateContractTests(feature: Feature): Sequence<ContractTest> {
        val schema = FeatureLoader.schemaOf(feature)
        // Example tests reuse the stub's own query, variables and operation name unchanged.
        val examples = feature.inlineNamedStubs.map { GraphQLExample.fromStub(it.stub) }
            .map { GraphQLContractTest(schema, "Example ${it.name}", it.query, it.variables, it.operationName) }
        // listOfNotNull drops the mutation entry when the schema has no mutation type.
        // Subscription fields get no generated test.
        val generated = listOfNotNull(schema.queryType to "query", schema.mutationType?.let { it to "mutation" })
            .flatMap { (root, keyword) -> root.fieldDefinitions.map { generatedTest(schema, root, keyword, it) } }
        return (examples + generated).asSequence()
    }

    private fun generatedTest(schema: GraphQLSchema, root: GraphQLObjectType, keyword: String, field: GraphQLFieldDefinition): ContractTest {
        // Only non-null arguments without defaults are sent. Optional ones are left out, so their
        // values need not be generated.
        val required = field.arguments.filter { GraphQLTypeUtil.isNonNull(it.type) && !it.hasSetDefaultValue() }
        // For user(id: ID!, limit: Int), the declarations are "$id: ID!" and the arguments are
        // "id: $id".
        val declarations = required.joinToString(", ") { "\$${it.name}: ${GraphQLTypeUtil.simplePrint(it.type)}" }
        val arguments = required.joinToString(", ") { "${it.name}: \$${it.name}" }
        // That gives "query($id: ID!) { user(id: $id) { __typename ... } }". A scalar field with
        // no arguments gives "query { ping }", since wrap and selection add nothing.
        val query = "$keyword${declarations.wrap()} { ${field.name}${arguments.wrap()}${selection(field.type, 0)} }"
        // The description is the root type and field, such as "Query.user". The variables are
        // random on each call.
        return GraphQLContractTest(schema, "${root.name}.${field.name}", query, required.associate { it.name to GraphQLValues.generate(it.type) })
    }

    /**
     * Empty declarations or arguments must add no parentheses, since "()" is not valid GraphQL.
     */
    private fun String.wrap() = if (isEmpty()) "" else "($this)"

    /**
     * Depth 0 is the root field's type. Below depth 2 every field is kept; at depth 2 only scalar
     * and enum fields are. So User, then Address, then Country gets leaf fields only. Fields
     * needing arguments are skipped because no variables are declared for them. The leading
     * __typename keeps every selection set non-empty, even when all fields are filtered out.
     */
    private fun selection(type: GraphQLType, depth: Int): String = when (val named = GraphQLTypeUtil.unwrapAll(type)) {
        is GraphQLUnionType -> " { __typename${named.types.joinToString("") { " ... on ${it.name}${selection(it, depth + 1)}" }} }"
        is GraphQLFieldsContainer -> " { __typename" + named.fieldDefinitions
            .filter { field -> field.arguments.none { GraphQLTypeUtil.isNonNull(it.type) && !it.hasSetDefaultValue() } }
            .filter { depth < 2 || GraphQLTypeUtil.isLeaf(GraphQLTypeUtil.unwrapAll(it.type)) }
            .joinToString("") { " ${it.name}${selection(it.type, depth + 1)}" } + " }"
        else -> ""
    }

    /**
     * One test holds its query text and variables; runTest can be called repeatedly and sends the
     * same body each time.
     */
    private class GraphQLContractTest(
        private val schema: GraphQLSchema,
        private val description: String,
        private val query: String,
        private val variables: Map<String, Any?>,
        private val operationName: String? = null,
    ) : ContractTest {
        override fun testDescription(): String = description

        override fun runTest(testBaseURL: String, timeoutInMilliseconds: Long): Triple<Result, HttpRequest?, HttpResponse?> {
            // The request always goes as a JSON POST to /graphql under the base URL.
            val body = GraphQLExample.requestBody(query, variables, operationName).toValue()
            val request = HttpRequest("POST", "/graphql", mapOf("Content-Type" to "application/json"), body)
            // A connection failure or timeout yields a failure with the request but no response,
            // and judge is not reached.
            val response = try {
                HttpClient(testBaseURL, timeoutInMilliseconds).execute(request)
            } catch (e: Exception) {
                return Triple(e.toFailure(), request, null)
            }
            return Triple(judge(response), request, response)
        }

        private fun judge(response: HttpResponse): Result {
            // Checks run in order: status, then body shape, then errors, then data. The first
            // failure ends the judgement.
            if (response.status != 200) return Result.Failure("Expected status 200 but got ${response.status}", breadCrumb = "RESPONSE.STATUS")
            // A body that is not a JSON object, such as an array or plain text, fails here.
            val body = response.body.toNativeValue() as? Map<*, *>
                ?: return Result.Failure("Expected a JSON object but got ${response.body.displayableValue()}", breadCrumb = "RESPONSE.BODY")
            // Each error is reported by its message, or as the raw entry when it is not an object
            // with one.
            val errors = (body["errors"] as? List<*>).orEmpty().map { (it as? Map<*, *>)?.get("message") ?: it }
            if (errors.isNotEmpty()) return Result.Failure("The server answered with errors: ${errors.joinToString("; ")}", breadCrumb = "RESPONSE.BODY.errors")
            // A body without data passes null, which the checker rejects at "data" because the
            // root is treated as non-null.
            return ResponseChecker.check(schema, query, operationName, body["data"]).breadCrumb("RESPONSE.BODY")
        }
    }
}
