/*
 * One external example of a GraphQL specification: a YAML or JSON file in one of the specification's example folders,
 * holding the request's query (with optional variables and operationName) and the data of the response, e.g.
 *   request: { query: 'query { user(id: "1") { name } }' }
 *   response: { data: { user: { name: Jane } } }
 * As a stub it is a POST /graphql exchange, which is how a Feature carries it.
 */
package io.ralraro.graphql.examples

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.toValue
import io.ralraro.mock.ScenarioStub
import java.io.File

data class GraphQLExample(
    val name: String,
    val query: String,
    val variables: Map<String, Any?> = emptyMap(),
    val operationName: String? = null,
    val data: Map<String, Any?> = emptyMap(),
    val filePath: String? = null,
) {
    fun toStub(): ScenarioStub = ScenarioStub(
        HttpRequest("POST", "/graphql", mapOf("Content-Type" to "application/json"), requestBody(query, variables, operationName).toValue()),
        HttpResponse(200, mapOf("Content-Type" to "application/json"), mapOf("data" to data).toValue()),
        name = name,
        filePath = filePath,
    )

    companion object {
        private val extensions = setOf("yaml", "yml", "json")

        fun isExampleFile(file: File): Boolean = file.extension in extensions

        fun requestBody(query: String, variables: Map<String, Any?>, operationName: String?): Map<String, Any?> =
            mapOf("query" to query, "variables" to variables, "operationName" to operationName).filterValues { it != null }

        // The example files in the folders the config gives the specification, then <spec name>_examples beside it.
        fun filesFor(specPath: String, ralraroConfig: RalraroConfig): List<File> =
            ExampleModule(ralraroConfig).getExamplesDirPaths(File(specPath)).flatMap { dir ->
                dir.walk().filter { it.isFile && isExampleFile(it) }.sorted().toList()
            }

        fun load(file: File): GraphQLExample {
            val tree = YAMLMapper().readValue(file, Map::class.java) ?: emptyMap<String, Any?>()
            val request = tree["request"] as? Map<*, *> ?: throw ContractException("Example ${file.path} has no request")
            val query = request["query"] as? String ?: throw ContractException("Example ${file.path} has no request.query")
            val data = (tree["response"] as? Map<*, *>)?.get("data") as? Map<*, *>
                ?: throw ContractException("Example ${file.path} has no response.data object")
            return GraphQLExample(file.name, query, request["variables"].asMap(), request["operationName"] as? String, data.asMap(), file.path)
        }

        fun fromStub(stub: ScenarioStub): GraphQLExample {
            val request = stub.request.body.toNativeValue() as Map<*, *>
            val data = (stub.response.body.toNativeValue() as Map<*, *>)["data"]
            return GraphQLExample(stub.name.orEmpty(), request["query"] as String, request["variables"].asMap(), request["operationName"] as? String, data.asMap(), stub.filePath)
        }

        private fun Any?.asMap(): Map<String, Any?> = (this as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }.orEmpty()
    }
}
