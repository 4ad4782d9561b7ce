/* Stand-in for the outside library io.ralraro.reporter (commands): written from this project's callers, called members only.
 * Picocli options that describe where an insights report comes from: repository, branch, CI build and extra metadata. */
package io.ralraro.reporter.commands

import io.ralraro.reporter.dto.LintServerRalraroMetadata
import picocli.CommandLine.Option
import java.io.File

open class InsightsReportOptions {
    @field:Option(names = ["--ci"], description = ["Mark this run as a CI build."])
    var ci: Boolean = false

    @field:Option(names = ["--repo-id"], description = ["Repository id (default: from the git remote)."])
    var repoId: String = ""

    @field:Option(names = ["--repo-name"], description = ["Repository name (default: from the git remote or folder)."])
    var repoName: String? = null

    @field:Option(names = ["--repo-url"], description = ["Repository URL (default: the git remote origin)."])
    var repoUrl: String = ""

    @field:Option(names = ["--branch-name"], description = ["Branch name (default: the current git branch)."])
    var branchName: String = ""

    @field:Option(names = ["--metadata"], description = ["Extra report metadata, key=value (repeatable)."])
    var metadata: MutableMap<String, String> = mutableMapOf()

    @field:Option(names = ["--build-id"], description = ["CI build id."])
    var buildId: String? = null

    @field:Option(names = ["--run-attempt"], description = ["CI run attempt of the build."])
    var runAttempt: String? = null

    var ralraroMetadata: LintServerRalraroMetadata? = null

    // Fills the repository and branch options left empty from the git repository of the working directory.
    open fun useDefaults() {
        val defaults = GitReportDefaultValueProvider.gitDefaults(File(System.getProperty("user.dir")))
        if (repoId.isBlank()) repoId = defaults["--repo-id"] ?: repoId
        if (repoName.isNullOrBlank()) repoName = defaults["--repo-name"]
        if (repoUrl.isBlank()) repoUrl = defaults["--repo-url"] ?: repoUrl
        if (branchName.isBlank()) branchName = defaults["--branch-name"] ?: branchName
    }

    // A CI run must name its repository and branch; a run attempt belongs to a build.
    open fun validate() {
        if (ci) {
            require(repoId.isNotBlank()) { "--repo-id is required for a CI run." }
            require(repoUrl.isNotBlank()) { "--repo-url is required for a CI run." }
            require(branchName.isNotBlank()) { "--branch-name is required for a CI run." }
        }
        require(runAttempt == null || buildId != null) { "--run-attempt needs --build-id." }
    }

    companion object {
        // Options taken from the surroundings alone, for runs that have no command line.
        @JvmStatic
        fun sniff(): InsightsReportOptions = InsightsReportOptions().apply { useDefaults() }
    }
}
