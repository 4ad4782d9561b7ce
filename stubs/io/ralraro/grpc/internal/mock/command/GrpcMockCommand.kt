/* Stand-in for the outside gRPC engine's mock plug-in, which is not part of this build: it takes the .proto contracts
 * and answers that gRPC is not available; it builds no mock. */
package io.ralraro.grpc.internal.mock.command

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.internal.MockCommand
import io.ralraro.grpc.internal.GRPC_NOT_AVAILABLE
import io.ralraro.grpc.internal.GrpcPlugin
import io.ralraro.grpc.internal.grpcNotAvailable
import io.ralraro.grpc.internal.isProtoPath
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RalraroMockRunner
import java.util.concurrent.Callable

class GrpcMockCommand(options: InsightsReportOptionsWithConfig) : MockCommand, GrpcPlugin {
    override fun toCallable(arguments: List<String>): Callable<Int> = Callable { grpcNotAvailable(arguments.filter(::isProtoPath)).code }

    override fun createMockRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner =
        throw ContractException(GRPC_NOT_AVAILABLE)
}
