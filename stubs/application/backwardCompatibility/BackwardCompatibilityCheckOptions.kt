/* Stand-in for the outside library package application.backwardCompatibility (check options): written from this
 * project's callers, called members only. The picocli options that every backward-compatibility check shares. */
package application.backwardCompatibility

import picocli.CommandLine.Option

class BackwardCompatibilityCheckOptions {
    @Option(names = ["--debug"], description = ["Debug logs"])
    var debugLog: Boolean = false

    @Option(names = ["--base-branch"], description = ["Git revision the changed specifications are compared with (default: HEAD)"])
    var baseBranch: String? = null

    @Option(names = ["--target-path"], description = ["File or folder, inside a git repository, whose changed specifications are checked"])
    var targetPath: String = "."
}
