/*
 * Builds one fixed list of per-protocol mock plugins from a single set of insights options. The
 * OpenAPI provider is also kept as its own property, so picocli binds its options as a mixin and
 * callers can read its settings.
 */
package io.ralraro.enterprise.exec.internal.mock

import io.ralraro.arazzo.internal.validation.ArazzoMockRunnerEntry
import io.ralraro.async.internal.backwardcompatibility.MockRunnerCommand
import io.ralraro.enterprise.internal.MockCommandPlugin
import io.ralraro.graphql.internal.cli.commands.InsightsMockCommandRunner
import io.ralraro.grpc.internal.mock.command.GrpcMockCommand
import io.ralraro.openapi.internal.application.MockCommandProvider
import io.ralraro.redis.cli.RedisCommand
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import picocli.CommandLine

class MockProtocolRegistry(
    options: InsightsReportOptionsWithConfig,
    strictMode: Boolean = false,
) {
    @CommandLine.Mixin
    val openApi = MockCommandProvider(options, strictMode)

    /**
     * Plugins are prepared and filtered in this order, and strictMode reaches only the first two.
     */
    val plugins: List<MockCommandPlugin> = listOf(
        openApi,
        MockRunnerCommand(options, strictMode),
        InsightsMockCommandRunner(options),
        GrpcMockCommand(options),
        RedisCommand(),
        ArazzoMockRunnerEntry(),
    )
}
