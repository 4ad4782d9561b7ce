/* Stand-in for the outside library package application.backwardCompatibility (the base command): written from this
 * project's callers, called members only. Finds the specifications changed under --target-path since --base-branch
 * in git (changed or new files, specifications that name a changed file, and those whose externalised examples
 * changed), loads each one's old text from git and its new text from disk through the protocol's hooks, and prints
 * the protocol's comparison. Exit code 1 when any is not backward compatible. */
package application.backwardCompatibility

import io.ralraro.core.IFeature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Results
import io.ralraro.core.git.SystemGit
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import picocli.CommandLine.Mixin
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Callable

abstract class BackwardCompatibilityCheckBaseCommand(@field:Mixin val options: BackwardCompatibilityCheckOptions) : Callable<Int> {
    class BackwardCompatibilityCheckResult(val results: Results)

    val ralraroConfig: RalraroConfig by lazy { loadRalraroConfigIfAvailableElseDefault() }

    abstract fun checkBackwardCompatibility(oldFeature: IFeature, newFeature: IFeature): BackwardCompatibilityCheckResult
    abstract fun getFeatureFromSpecPath(path: String): IFeature
    abstract fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String>
    abstract fun regexForMatchingReferred(schemaFileName: String): String
    abstract fun File.isValidFileFormat(): Boolean
    abstract fun File.isValidSpec(): Boolean
    abstract fun File.isExternalisedExample(): Boolean

    override fun call(): Int {
        val target = File(options.targetPath).canonicalFile
        val git = SystemGit((if (target.isDirectory) target else target.parentFile).path)
        if (!git.workingDirectoryIsGitRepo()) {
            logger.log("${target.path} is not inside a git repository")
            return 1
        }
        val root = File(git.gitRoot()).canonicalFile
        val base = options.baseBranch ?: "HEAD"
        fun files(vararg args: String) = git.run(*args).lines().filter { it.isNotBlank() }.map { root.resolve(it).canonicalFile }
        val tracked = files("ls-files", "--full-name", root.path) + files("ls-files", "--others", "--exclude-standard", "--full-name", root.path)
        val changed = (files("diff", "--name-only", base) + files("ls-files", "--others", "--exclude-standard", "--full-name", root.path))
            .filter { it.startsWith(target) }.toSet()
        val referring = changed.flatMap { file ->
            val reference = Regex(regexForMatchingReferred(file.name))
            tracked.filter { it != file && it.isFile && it.isValidSpec() && reference.containsMatchIn(it.readText()) }
        }
        val examples = changed.filter { it.isExternalisedExample() }.map { it.path }.toSet()
        val specs = (changed.filter { it.isFile && it.isValidFileFormat() && it.isValidSpec() } + referring +
            getSpecsOfChangedExternalisedExamples(examples).map(::File)).map { it.canonicalFile }.distinct().sorted()
        if (specs.isEmpty()) {
            logger.log("No changed specification to check under ${target.path}")
            return 0
        }
        val failed = specs.count { spec -> !check(git, base, spec, spec.relativeTo(root).invariantSeparatorsPath) }
        logger.log("${specs.size} specification(s) checked, $failed not backward compatible")
        return if (failed == 0) 0 else 1
    }

    private fun check(git: SystemGit, base: String, spec: File, pathInRepo: String): Boolean {
        logger.boundary()
        val oldText = runCatching { git.run("show", "$base:$pathInRepo") }.getOrNull()
        if (oldText == null) {
            logger.log("$pathInRepo is new since $base: nothing to compare")
            return true
        }
        val oldCopy = Files.createTempDirectory("bcc").toFile().resolve(spec.name).apply { writeText(oldText) }
        val results = try {
            checkBackwardCompatibility(getFeatureFromSpecPath(oldCopy.path), getFeatureFromSpecPath(spec.path)).results
        } finally {
            oldCopy.parentFile.deleteRecursively()
        }
        if (!results.success()) logger.log(results.distinctReport())
        logger.log(if (results.success()) "$pathInRepo is backward compatible with $base" else "$pathInRepo is NOT backward compatible with $base")
        return results.success()
    }
}
