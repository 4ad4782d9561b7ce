/*
 * Says which files are GraphQL specifications: SDL files ending in .graphql or .graphqls.
 */
package io.ralraro.graphql.internal

import java.io.File

object GraphQLContractFiles {
    private val extensions = setOf("graphql", "graphqls")

    fun isGraphQLSpecPath(path: String): Boolean = File(path).extension in extensions

    fun isGraphQLSpecFile(file: File): Boolean = file.isFile && isGraphQLSpecPath(file.path)
}
