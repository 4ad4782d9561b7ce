/* Stand-in for the outside library package application.validate (validate options): written from this project's
 * callers, called members only. The picocli options that every validator shares. */
package application.validate

import picocli.CommandLine.Option

class ValidateCommandOptions {
    @Option(names = ["--debug"], description = ["Debug logs"])
    var debug: Boolean = false
}
