/* Stand-in for the outside library package application.validate (validate options): written from this project's
 * callers, called members only. The picocli options that every validator shares. */
package application.validate

import picocli.CommandLine.Option
import java.io.File

class ValidateCommandOptions {
    @Option(names = ["--debug"], description = ["Debug logs"])
    var debug: Boolean = false

    /** Without any, the specifications listed in the config are validated. */
    @Option(names = ["--spec-file"], description = ["Specification to validate (repeatable)"])
    var specFiles: List<File> = emptyList()
}
