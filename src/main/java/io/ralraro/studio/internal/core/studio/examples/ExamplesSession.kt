/*
 * Builds and caches, per spec file, the state needed to work with its examples: the parsed async
 * specification, a resolver derived from it, a test-side and a mock-side execution context, and
 * the list of candidate example files. Each value is computed on first read with
 * LazyThreadSafetyMode.NONE, which adds no locking. Reading testSet or mockSet pulls in
 * executionConfig and, where needed, resolver. The constructor lambdas let callers replace how the
 * config and file list are produced.
 */
package io.ralraro.studio.internal.core.studio.examples

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.spec.ExampleGenerator
import io.ralraro.async.internal.spec.ExecutionContext2
import io.ralraro.async.internal.channel.Asyncapi2Specification
import io.ralraro.async.internal.spec.Asyncapi3Specification
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import java.io.File
import kotlin.LazyThreadSafetyMode

internal class ExamplesSession(
    val specFile: File,
    val examplesDir: File = specFile.parentFile,
    executionConfigSource: () -> AsyncSpecification = {
        createExecutionConfig(specFile)
    },
    specFilesSource: () -> List<File> = {
        findCandidateExampleFiles(specFile)
    },
) {
    // Every other lazy value reads this one, so the config source runs on first use of any of
    // them.
    val executionConfig: AsyncSpecification by lazy(LazyThreadSafetyMode.NONE) {
        executionConfigSource()
    }
    val resolver: Resolver by lazy(LazyThreadSafetyMode.NONE) {
        createResolver()
    }
    val testSet: ExecutionContext2 by lazy(LazyThreadSafetyMode.NONE) {
        createExecutionContext()
    }
    val mockSet: ExecutionContext2 by lazy(LazyThreadSafetyMode.NONE) {
        createAlternateExecutionContext()
    }
    val specFiles: List<File> by lazy(LazyThreadSafetyMode.NONE) {
        canonicalDistinctFiles(specFilesSource)
    }

    // The example does the check itself; forceCheck is passed through unchanged.
    fun checkImportability(example: ExternalisedExample, forceCheck: Boolean = false): Result {
        return example.importability(forceCheck)
    }

    private fun createResolver(): Resolver {
        // The resolver is built from examples generated from the config's own generator source.
        return executionConfig.resolverFor(ExampleGenerator.generate(executionConfig.generatorSource()))
    }

    private fun createExecutionContext(): ExecutionContext2 {
        val executionConfig = executionConfig
        // AsyncAPI 2 and 3 configs supply their test-side specifications directly; any other kind
        // builds them through the resolver, which forces the resolver to be created.
        val contracts = when (executionConfig) {
            is Asyncapi2Specification -> executionConfig.testSpecifications()
            is Asyncapi3Specification -> executionConfig.testSpecifications()
            else -> executionConfig.specificationsFor(resolver)
        }
        return ExecutionContext2(
            specFile,
            resolver,
            executionConfig,
            contracts
        )
    }

    private fun createAlternateExecutionContext(): ExecutionContext2 {
        val executionConfig = executionConfig
        // This mirrors the test context but takes mock-side specifications; for other config kinds
        // it yields the same specifications as testSet.
        val contracts = when (executionConfig) {
            is Asyncapi2Specification -> executionConfig.mockSpecifications()
            is Asyncapi3Specification -> executionConfig.mockSpecifications()
            else -> executionConfig.specificationsFor(resolver)
        }

        return ExecutionContext2(
            specFile,
            resolver,
            executionConfig,
            contracts
        )
    }

    // Canonicalises the files and keeps the first file for each canonical path.
    private fun canonicalDistinctFiles(source: () -> List<File>): List<File> {
        val files = source().map { file -> file.canonicalFile }
        val seenPaths = HashSet<String>()
        // HashSet.add returns false for a path already seen, so first-occurrence order is kept:
        // x/./a.json then x/a.json gives just x/a.json.
        return files.filter { file -> seenPaths.add(file.canonicalPath) }
    }

    companion object {
        private fun createExecutionConfig(specFile: File): AsyncSpecification {
            val specInfo = SpecExecutionInfo.from(specFile)
            // ExecutionMode.NONE ties the config to neither test nor mock use.
            return AsyncSpecification.create(specInfo, ExecutionMode.NONE)
        }

        private fun findCandidateExampleFiles(specFile: File): List<File> {
            // Candidates for all three modes are joined in this order; specFiles later removes
            // overlaps.
            return listOf(ExecutionMode.TEST, ExecutionMode.MOCK, ExecutionMode.NONE)
                .flatMap { mode ->
                    ExternalisedExample.getCandidateExampleFiles(specFile, mode)
                }
        }
    }
}
