/*
 * Validates the example files of one GraphQL specification (those in the example folders the config gives it): an
 * example's query, with its variables, must be valid against the schema, and its data must fit what the query selects.
 */
package io.ralraro.graphql.internal.examples

import graphql.ExecutionInput
import graphql.GraphQL
import graphql.schema.GraphQLSchema
import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.pattern.toFailure
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.internal.spec.FeatureLoader
import io.ralraro.graphql.internal.spec.ResponseChecker
import java.io.File

class ExamplesValidator private constructor(private val specFile: String) {
    fun validate(feature: Feature): List<Pair<String, Result>> =
        GraphQLExample.filesFor(specFile, loadRalraroConfigIfAvailableElseDefault()).map { it.path to validateExample(feature, it) }

    companion object {
        fun forSpecFile(specFile: String): ExamplesValidator = ExamplesValidator(specFile)

        fun validateExample(feature: Feature, file: File): Result = try {
            validateExample(FeatureLoader.schemaOf(feature), GraphQLExample.load(file))
        } catch (e: Exception) {
            e.toFailure()
        }

        private fun validateExample(schema: GraphQLSchema, example: GraphQLExample): Result {
            // Running the query on the schema reports its syntax, validation and variable errors.
            val input = ExecutionInput.newExecutionInput(example.query).variables(example.variables).operationName(example.operationName).build()
            val errors = GraphQL.newGraphQL(schema).build().execute(input).errors
            if (errors.isNotEmpty()) return Result.Failure(errors.joinToString("\n") { it.message }, breadCrumb = "request")
            return ResponseChecker.check(schema, example.query, example.operationName, example.data).breadCrumb("response")
        }
    }
}
