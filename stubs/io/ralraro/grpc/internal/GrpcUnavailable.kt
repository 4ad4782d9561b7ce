/* Stand-in for the outside gRPC engine (io.ralraro.grpc), which is not part of this build and which no served package
 * provides: what the gRPC plug-ins of the test, mock, validate and backward-compatibility commands share. They
 * recognise .proto contracts, and every piece of gRPC work they are given answers that gRPC is not available. */
package io.ralraro.grpc.internal

import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.internal.ContractPathSelector
import io.ralraro.enterprise.internal.ExitCode
import picocli.CommandLine
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.Callable

const val GRPC_NOT_AVAILABLE = "gRPC is not available in this build: .proto contracts cannot be tested, mocked, validated or checked."

fun isProtoPath(path: String): Boolean = File(path).extension.equals("proto", ignoreCase = true)

/** Logs that gRPC is not available, naming the .proto contracts left undone; always FAILURE. */
fun grpcNotAvailable(contracts: List<String>): ExitCode {
    logger.log(GRPC_NOT_AVAILABLE + contracts.joinToString("") { "${System.lineSeparator()}  - $it" })
    return ExitCode.FAILURE
}

interface GrpcPlugin : ContractPathSelector {
    override val commandName: String get() = "gRPC"

    override fun matches(data: ContractPathData, matchBranchEnabled: Boolean): Boolean = isProtoPath(data.path)

    override fun filterPaths(paths: List<String>, patterns: List<String>): List<String> = paths.filter { path ->
        isProtoPath(path) && (patterns.isEmpty() || patterns.any { FileSystems.getDefault().getPathMatcher("glob:$it").matches(Path.of(path)) })
    }

    override fun createCommandLine(): CommandLine = CommandLine(GrpcCommand())
}

@CommandLine.Command(name = "grpc", description = [GRPC_NOT_AVAILABLE])
class GrpcCommand : Callable<Int> {
    @CommandLine.Parameters(paramLabel = "<contract.proto>", description = ["gRPC contracts"])
    var contracts: List<String> = emptyList()

    override fun call(): Int = grpcNotAvailable(contracts).code
}
