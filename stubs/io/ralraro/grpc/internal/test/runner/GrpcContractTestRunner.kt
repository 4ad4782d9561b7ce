/* Stand-in for the outside gRPC engine's contract-test plug-in, which is not part of this build: it takes the .proto
 * contracts and answers that gRPC is not available (FAILURE). */
package io.ralraro.grpc.internal.test.runner

import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.internal.ContractTestRunnerFactory
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.grpc.internal.GRPC_NOT_AVAILABLE
import io.ralraro.grpc.internal.GrpcPlugin
import io.ralraro.grpc.internal.grpcNotAvailable
import io.ralraro.grpc.internal.isProtoPath
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.test.RalraroContractTestRunner

class GrpcContractTestRunner(reportOptions: InsightsReportOptionsWithConfig) : ContractTestRunnerFactory, GrpcPlugin {
    override fun runContractTests(arguments: List<String>): ExitCode = grpcNotAvailable(arguments.filter(::isProtoPath))

    override fun createTestRunner(): RalraroContractTestRunner = throw ContractException(GRPC_NOT_AVAILABLE)
}
