/* The gRPC plug-ins of this build: .proto work answers that gRPC is not available; without .proto specifications the
 * validate plug-in has nothing to do. */
package io.ralraro.grpc

import application.validate.ValidateCommandOptions
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.FailureLevel
import io.ralraro.grpc.internal.application.validate.GrpcValidateCommandRunner
import io.ralraro.grpc.internal.test.runner.GrpcContractTestRunner
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

/**
 * Each test builds its own runner and passes only file paths, so neither test needs a running
 * server or files on disk.
 */
class GrpcPluginTest {
    @Test
    fun `contract tests of a proto file answer that gRPC is not available`() {
        // The argument list holds just one .proto path and no base URL. The runner is expected to
        // give up with ExitCode.FAILURE instead of starting any tests.
        assertEquals(ExitCode.FAILURE, GrpcContractTestRunner(InsightsReportOptionsWithConfig()).runContractTests(listOf("orders.proto")))
    }

    @Test
    fun `validate fails only when there are proto specifications`() {
        // One validator is shared by both calls. The local validate wraps a single spec path in
        // fresh ValidateCommandOptions and always uses FailureLevel.STRICT, so the file extension
        // is the only input that changes.
        val validator = GrpcValidateCommandRunner()
        fun validate(spec: String) = validator.validateSpecification(ValidateCommandOptions().apply { specFiles = listOf(File(spec)) }, FailureLevel.STRICT)

        // The test never creates api.yaml. Its .yaml extension alone leaves the gRPC validator
        // with nothing to check.
        assertEquals(ExitCode.SUCCESS, validate("api.yaml"))
        assertEquals(ExitCode.FAILURE, validate("orders.proto"))
    }
}
