/* Stand-in for the outside command application.ConfigCommand: written from this project's callers, called members only.
 * The `config` command: `validate` checks a config file against the schema of its version; `generate` and `update` are
 * the project's config writers (generate, remove-filter), found by class name so that this file needs none of the
 * project's classes. */
package application

import io.ralraro.core.config.validation.ConfigSchemaOutputFormat
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.core.config.validation.RalraroConfigValidator
import io.ralraro.core.configFilePath
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Model.CommandSpec
import java.io.File
import java.util.concurrent.Callable

@Command(
    name = "config",
    mixinStandardHelpOptions = true,
    description = ["Generate, validate or update a ralraro configuration file"],
    subcommands = [ConfigCommand.Validate::class, ConfigCommand.Update::class],
)
class ConfigCommand : Callable<Int> {
    @CommandLine.Spec
    lateinit var spec: CommandSpec

    override fun call(): Int = 0.also { spec.commandLine().usage(spec.commandLine().out) }

    @Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate a ralraro configuration file against its schema"])
    class Validate : Callable<Int> {
        @CommandLine.Spec
        lateinit var spec: CommandSpec

        @CommandLine.Parameters(arity = "0..1", paramLabel = "<file>", description = ["Configuration to validate (default: the current config file)"])
        var inputFile: File? = null

        override fun call(): Int {
            val file = inputFile ?: File(configFilePath)
            if (!file.isFile) {
                spec.commandLine().err.println("ERROR: ${file.path} is not a readable configuration file.")
                return 1
            }
            return when (val result = RalraroConfigValidator().validate(file.readText(), file.toPath(), ConfigSchemaOutputFormat.LIST)) {
                is ConfigValidationResult.Valid -> 0.also { spec.commandLine().out.println("${file.path} is a valid configuration.") }
                is ConfigValidationResult.Invalid -> 1.also { result.output.forEach { spec.commandLine().err.println("ERROR: ${it.error}") } }
            }
        }
    }

    @Command(name = "update", mixinStandardHelpOptions = true, description = ["Update a ralraro configuration file"])
    class Update : Callable<Int> {
        @CommandLine.Spec
        lateinit var spec: CommandSpec

        override fun call(): Int = 0.also { spec.commandLine().usage(spec.commandLine().out) }
    }

    companion object {
        private val generateCommands = listOf("io.ralraro.enterprise.exec.internal.config.GenerateConfigCommand")
        private val updateCommands = listOf("io.ralraro.enterprise.exec.internal.config.RemoveFilterCommand")

        fun commandLine(): CommandLine = CommandLine(ConfigCommand()).also { config ->
            generateCommands.forEach { config.addSubcommand(Class.forName(it)) }
            val update = config.subcommands.getValue("update")
            updateCommands.forEach { update.addSubcommand(Class.forName(it)) }
        }
    }
}
