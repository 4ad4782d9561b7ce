/* Stand-in for the outside library io.ralraro.core.git: written from this project's callers, called members only.
 * Runs the git command line in [workingDirectory]. */
package io.ralraro.core.git

import java.io.File

class SystemGit(private val workingDirectory: String) {
    fun workingDirectoryIsGitRepo(): Boolean =
        runCatching { run("rev-parse", "--is-inside-work-tree") == "true" }.getOrDefault(false)

    fun gitRoot(): String = run("rev-parse", "--show-toplevel")

    /** The checked-out branch, or null when there is none (not a repository, or a detached head). */
    fun currentBranch(): String? =
        runCatching { run("rev-parse", "--abbrev-ref", "HEAD") }.getOrNull()?.takeIf { it != "HEAD" }

    fun hasRemoteBranch(branch: String): Boolean =
        runCatching { run("rev-parse", "--verify", "-q", "refs/remotes/origin/$branch") }.isSuccess

    /** The trimmed output of `git args`; fails when git does. */
    fun run(vararg args: String): String {
        val process = ProcessBuilder(listOf("git") + args).directory(File(workingDirectory)).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        check(process.waitFor() == 0) { "git ${args.joinToString(" ")} failed in $workingDirectory: $output" }
        return output
    }
}
