/* Stand-in for the outside library package application.validate (ValidateCommand): written from this project's
 * callers, called members only. A picocli validate command: each specification the checker accepts (from --spec-file,
 * else the contracts of the config) is loaded by the validator, then its inline examples and the example files in its
 * example folders are judged. Exit code 1 when anything is invalid. */
package application.validate

import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.loader.SpecCompatibilityChecker
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import java.io.File
import java.util.concurrent.Callable

@Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate specifications and their examples"])
class ValidateCommand(
    validator: Validator<*> = OpenApiValidator,
    private val specCompatibilityChecker: SpecCompatibilityChecker = OpenApiValidator,
    options: ValidateCommandOptions = ValidateCommandOptions(),
    @field:Mixin val optionDelegate: ValidateCommandOptions = options,
) : Callable<Int> {
    @Suppress("UNCHECKED_CAST")
    private val validator = validator as Validator<Any?>

    override fun call(): Int {
        val config = loadRalraroConfigIfAvailableElseDefault()
        val specs = optionDelegate.specFiles.ifEmpty {
            contractFilePathsFrom(getConfigFilePath(), WorkingDirectory().path) { it.testContracts + it.stubContracts }.map { File(it.path) }
        }.distinctBy { it.canonicalPath }.filter { it.isFile && specCompatibilityChecker.isCompatibleSpecification(it, config) }
        if (specs.isEmpty()) {
            logger.log("No ${validator.name} specification to validate")
            return 0
        }
        val invalid = specs.count { !validate(it, config) }
        logger.log("${validator.name}: ${specs.size} specification(s) validated, $invalid with errors")
        return if (invalid == 0) 0 else 1
    }

    private fun validate(spec: File, config: RalraroConfig): Boolean {
        val loaded = when (val result = validator.validateSpecification(spec, config)) {
            is SpecValidationResult.FailedToLoad -> return report("Specification ${spec.path}", result.failure)
            is SpecValidationResult.ValidationResult -> result
        }
        val files = ExampleModule(config).getExamplesDirPaths(spec).flatMap { dir ->
            dir.walk().filter { it.isFile && specCompatibilityChecker.isCompatibleExample(it, config) }.sorted().toList()
        }
        val verdicts = listOf(report("Specification ${spec.path}", loaded.result)) +
            validator.validateInlineExamples(spec, loaded.feature, config).map { (name, it) -> report("Inline example $name", it.result) } +
            files.map { report("Example ${it.path}", validator.validateExample(loaded.feature, it, config).result) } +
            report("The example set of ${spec.path}", validator.validateExamples(loaded.feature, files, config))
        return verdicts.all { it }
    }

    private fun report(subject: String, result: Result): Boolean {
        logger.log(if (result is Result.Failure) "$subject is invalid:\n${result.reportString()}\n" else "$subject is valid")
        return result.isSuccess()
    }
}
