/*
 * Wraps a spec file, its operations, a resolver and an execution mode as an IFeature. The factory
 * builds an AsyncSpecification from the file and config and takes the resolver and specification
 * from its execution context. It then lets the caller's function turn them into the operation
 * list.
 */
package io.ralraro.async.internal.feature

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.operation.AsyncOperation
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.IFeature
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import java.io.File

class AsyncFeature(
    val specFile: File,
    val operations: List<AsyncOperation>,
    val resolver: Resolver,
    val executionMode: ExecutionMode
) : IFeature {
    companion object {
        fun create(
            specFile: File,
            executionMode: ExecutionMode,
            strict: Boolean,
            config: RalraroConfig,
            operationsFactory: (AsyncSpecification, Resolver) -> List<AsyncOperation>
        ): AsyncFeature {
            val specification = AsyncSpecification.create(SpecExecutionInfo.from(specFile), executionMode, config)
            val context = specification.executionContext()
            val resolver = context.resolver
            // The operations factory gets the context's specification and resolver, not the
            // specification object created above.
            val spec = context.specification
            return AsyncFeature(specFile, operationsFactory(spec, resolver), resolver, executionMode)
        }
    }
}
