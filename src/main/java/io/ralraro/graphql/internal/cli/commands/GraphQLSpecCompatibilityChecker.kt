/*
 * Decides which files the shared loader treats as GraphQL specs and examples, handing each test to
 * existing GraphQL file checks.
 */
package io.ralraro.graphql.internal.cli.commands

import io.ralraro.core.RalraroConfig
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.internal.GraphQLContractFiles
import io.ralraro.loader.SpecCompatibilityChecker
import java.io.File

internal class GraphQLSpecCompatibilityChecker: SpecCompatibilityChecker {
    /**
     * The config is not consulted, so the answer depends only on the file.
     */
    override fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean {
        return GraphQLContractFiles.isGraphQLSpecFile(file)
    }

    override fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean {
        return GraphQLExample.isExampleFile(file)
    }
}
