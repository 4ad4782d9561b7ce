/* Stand-in for the outside gRPC engine's backward-compatibility plug-in, which is not part of this build: it finds the
 * .proto files changed since the base revision (and those importing them) through the shared base command; with none,
 * there is nothing to check; comparing one answers that gRPC is not available (FAILURE). */
package io.ralraro.grpc.internal.application.backwardcompatibility

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.core.IFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.internal.CompatibilityCheck
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.grpc.internal.GRPC_NOT_AVAILABLE
import io.ralraro.grpc.internal.GrpcPlugin
import io.ralraro.grpc.internal.grpcNotAvailable
import io.ralraro.grpc.internal.isProtoPath
import java.io.File

class GrpcCompatibilityCheck : CompatibilityCheck, GrpcPlugin {
    override fun runCheck(options: BackwardCompatibilityCheckOptions): ExitCode = try {
        ExitCode.fromCode(ProtoChanges(options).call())
    } catch (e: ContractException) {
        grpcNotAvailable(listOf(e.errorMessage))
    }

    private class ProtoChanges(options: BackwardCompatibilityCheckOptions) : BackwardCompatibilityCheckBaseCommand(options) {
        // The first thing asked of a changed .proto file that existed before: its name goes into the answer.
        override fun getFeatureFromSpecPath(path: String): IFeature = throw ContractException(File(path).name)

        override fun checkBackwardCompatibility(oldFeature: IFeature, newFeature: IFeature): BackwardCompatibilityCheckResult =
            error(GRPC_NOT_AVAILABLE)

        override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String> = emptySet()

        // A .proto file refers to another through `import "dir/name.proto";` (optionally public or weak).
        override fun regexForMatchingReferred(schemaFileName: String): String =
            "import\\s+(?:public\\s+|weak\\s+)?\"(?:[^\"]*/)?${Regex.escape(schemaFileName)}\""

        override fun File.isValidFileFormat(): Boolean = isProtoPath(path)

        override fun File.isValidSpec(): Boolean = isProtoPath(path)

        override fun File.isExternalisedExample(): Boolean = false
    }
}
