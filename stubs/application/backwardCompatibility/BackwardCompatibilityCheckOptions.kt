/* Stand-in for the outside library package application.backwardCompatibility (check options): written from this
 * project's callers, called members only. The picocli options that every backward-compatibility check shares. */
package application.backwardCompatibility

import picocli.CommandLine.Option

class BackwardCompatibilityCheckOptions {
    @Option(names = ["--debug"], description = ["Debug logs"])
    var debugLog: Boolean = false
}
