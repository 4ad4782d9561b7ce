/*
 * Lists the top-level subcommands of the CLI. The test and mock commands are wrapped in
 * CommandLine objects whose help gets extra enterprise sections. Those sections are built from
 * runners and plugins created with default insights options. The LiveProxyCommand registered here
 * is the type MainCommandLine looks for when deciding to call runProxy, and the reporter
 * subcommands are appended last.
 */
package io.ralraro.enterprise.exec.internal

import application.ConfigCommand
import io.ralraro.enterprise.exec.internal.studio.StudioCommand
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.enterprise.exec.internal.contracts.ContractTestCommand
import io.ralraro.enterprise.exec.internal.insights.LintCommand
import io.ralraro.enterprise.exec.internal.insights.ServerCommand
import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.openapi.internal.application.watch.VirtualServiceCommand
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.reporter.commands.ReporterSubcommands
import io.ralraro.studio.application.RalraroStudioCommand
import picocli.CommandLine

object EnterpriseCliConfigurer : CliConfigurer {
    /**
     * Each call builds fresh command instances, including the runner and plugin lists used only
     * for help text.
     */
    override fun subcommands(): Array<Any> = arrayOf(
        CommandLine(ContractTestCommand()).addEnterpriseHelp(
            ContractTestCommand.createRunners(InsightsReportOptionsWithConfig())
        ),
        CommandLine(MockCommand()).addEnterpriseHelp(MockCommand.createPlugins(InsightsReportOptionsWithConfig())),
        RunSuiteCommand(),
        LiveProxyCommand(),
        RalraroStudioCommand(),
        BackwardCompatibilityCheck(),
        ValidateCommand2(),
        ExamplesCommand2(),
        ConfigCommand.commandLine(),
        LintCommand(),
        ServerCommand(),
        StudioCommand(),
        VirtualServiceCommand(),
        *ReporterSubcommands.subcommands()
    )
}
