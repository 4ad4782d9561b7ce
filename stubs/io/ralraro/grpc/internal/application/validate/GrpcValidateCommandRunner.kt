/* Stand-in for the outside gRPC engine's validate plug-in, which is not part of this build: with no .proto
 * specification to validate (--spec-file, else the config's specifications) it has nothing to do (SUCCESS); with any,
 * it answers that gRPC is not available (FAILURE). */
package io.ralraro.grpc.internal.application.validate

import application.validate.ValidateCommandOptions
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.FailureLevel
import io.ralraro.enterprise.internal.SpecValidator
import io.ralraro.grpc.internal.GrpcPlugin
import io.ralraro.grpc.internal.grpcNotAvailable
import io.ralraro.grpc.internal.isProtoPath

class GrpcValidateCommandRunner : SpecValidator, GrpcPlugin {
    override fun validateSpecification(options: ValidateCommandOptions, duplicateExampleDetectionCheck: FailureLevel): ExitCode {
        val specifications = options.specFiles.map { it.path }.ifEmpty {
            contractFilePathsFrom(getConfigFilePath(), ".ralraro") { source ->
                (source.testContracts + source.stubContracts).filter { isProtoPath(it.path) }
            }.map { it.path }
        }.filter(::isProtoPath)
        if (specifications.isEmpty()) {
            logger.log("No gRPC specifications to validate")
            return ExitCode.SUCCESS
        }
        return grpcNotAvailable(specifications)
    }
}
