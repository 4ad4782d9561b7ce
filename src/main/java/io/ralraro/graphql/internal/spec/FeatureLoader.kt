/*
 * Loads a GraphQL SDL file. load reads it and checks that it builds a schema (a ContractException names the file and
 * the problem otherwise). toFeature gives the Feature the GraphQL jobs share: the SDL as its specification and the
 * specification's example files as its named stubs; an unreadable example is skipped with a warning. schemaOf builds
 * the schema of one or more SDL texts, wired to answer as the mock does.
 */
package io.ralraro.graphql.internal.spec

import graphql.GraphQLException
import graphql.schema.GraphQLSchema
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import io.ralraro.core.Feature
import io.ralraro.core.NamedStub
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.license.core.RalraroProtocol
import java.io.File

class FeatureLoader private constructor(val path: String, private val sdl: String) {
    fun toFeature(ralraroConfig: RalraroConfig = loadRalraroConfigIfAvailableElseDefault()): Feature {
        val examples = GraphQLExample.filesFor(path, ralraroConfig).mapNotNull { file ->
            runCatching { GraphQLExample.load(file) }.onFailure { logger.log("WARNING: skipping example ${file.path}: ${it.message}") }.getOrNull()
        }
        return Feature(
            name = File(path).nameWithoutExtension,
            path = path,
            protocol = RalraroProtocol.GRAPHQL,
            specification = sdl,
            inlineNamedStubs = examples.map { NamedStub(it.name, it.toStub()) },
        )
    }

    companion object {
        fun load(path: String): FeatureLoader {
            val file = File(path)
            if (!file.isFile) throw ContractException("GraphQL specification $path does not exist")
            val sdl = file.readText()
            try {
                schemaOf(listOf(sdl))
            } catch (e: ContractException) {
                throw ContractException("GraphQL specification $path is invalid: ${e.message}")
            }
            return FeatureLoader(path, sdl)
        }

        fun toFeature(loader: FeatureLoader): Feature = loader.toFeature()

        fun schemaOf(feature: Feature): GraphQLSchema = schemaOf(listOf(feature.specification.orEmpty()))

        fun schemaOf(sdl: List<String>, wiring: MockWiring = MockWiring()): GraphQLSchema = try {
            val registry = sdl.map { SchemaParser().parse(it) }.reduce { all, next -> all.merge(next) }
            SchemaGenerator().makeExecutableSchema(registry, RuntimeWiring.newRuntimeWiring().wiringFactory(wiring).build())
        } catch (e: GraphQLException) {
            throw ContractException(e.message ?: e.toString())
        }
    }
}
