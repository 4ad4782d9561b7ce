/*
 * Fetches a linter config file from a Git repository into a local cache by running the git
 * executable, then finds the config file inside the checkout. fetch resolves credentials and
 * normalizes the URL. It picks a branch, asking the remote for its default when none is given, and
 * maps the repo and branch to a hashed cache directory. It then clones or refreshes that directory
 * before resolving the config path. Every git call goes through runGit, which passes
 * authentication as an HTTP header through GIT_CONFIG_* environment variables, applies an optional
 * NetworkBudget deadline, and turns failure text into typed exceptions. tokenProvider is shared
 * mutable state read by both credential resolution and redaction.
 */
package io.ralraro.linter.internal.a.b

import java.io.File
import java.io.InputStream
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.Comparator
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object ConfigRepoFetcher {
    /**
     * Looked up at the checkout root when no config path is given, and shown in error messages in
     * place of a blank path.
     */
    const val CONFIG_FILE_NAME: String = "ralraro-linter.yaml"

    /**
     * Read when no explicit token is passed and useEnvToken is true, and used as the default token
     * for redactSecret; reassigning it changes both behaviours for every later call.
     */
    var tokenProvider: () -> String? = { System.getenv("CENTRAL_CONFIG_REPO_TOKEN") }

    /**
     * The order is required: the branch must be known before the cache directory can be derived,
     * and the repo must be cloned or refreshed before the config file can be resolved.
     * beforeRepoFetch is invoked after the clone or refresh has finished and before config
     * resolution. The result carries the checkout directory, the config file, whether the working
     * tree changed, the branch and the commit hash now at HEAD.
     */
    fun fetch(
        repoUrl: String,
        configPath: String?,
        cacheRoot: Path,
        token: String? = null,
        branch: String? = null,
        timeout: NetworkBudget? = null,
        useEnvToken: Boolean = true,
        beforeRepoFetch: () -> Unit = {},
    ): FetchResult {
        if (repoUrl.isBlank()) throw IllegalArgumentException("Config repo URL must not be blank.")

        // Credentials come from the URL as given, because userinfo embedded in it is the last
        // fallback when no token is available.
        val resolvedToken = resolveCredentials(repoUrl, token, useEnvToken)
        val resolvedRepoUrl = normalizeUrl(repoUrl)
        val resolvedBranch = branch ?: findDefaultBranch(resolvedRepoUrl, resolvedToken, timeout)
        // Keyed on the normalized URL plus the branch, so URLs that normalize alike share one
        // cache directory.
        val repoDir = cacheDirFor(repoUrl, resolvedBranch, cacheRoot)
        val refreshed = ensureRepo(
            CloneRequest(
                repoUrl = resolvedRepoUrl,
                branch = resolvedBranch,
                destination = repoDir,
                token = resolvedToken,
                timeout = timeout
            )
        )
        beforeRepoFetch()
        val resolvedConfigFile = resolveConfigFile(repoDir, configPath, resolvedRepoUrl)
        return FetchResult(repoDir, resolvedConfigFile, refreshed, resolvedBranch, revParse("HEAD", repoDir, resolvedToken))
    }

    /**
     * For every requested (normalized URL, branch) pair, collects the cache directories holding a
     * clone of it. The expected hashed directory is always included, even if it does not exist on
     * disk. Any checkout under cacheRoot/repos whose origin and current branch match a requested
     * pair is added as well, so clones stored under other directory names are also found.
     */
    fun indexClones(
        branchesByRepo: Map<String, Set<String>>,
        cacheRoot: Path,
    ): Map<Pair<String, String>, Set<Path>> {
        // Keyed by normalized URL so it can match remote URLs read back from git, which are
        // normalized the same way. If two input URLs normalize to the same key, mapKeys keeps the
        // branches of the last one.
        val targetBranches: Map<String, Set<String>> = branchesByRepo.mapKeys { (url, _) -> normalizeUrl(url) }
        val indexed = LinkedHashMap<Pair<String, String>, MutableSet<Path>>()

        branchesByRepo.forEach { (repoUrl, branches) ->
            branches.forEach { branch ->
                indexed.getOrPut(normalizeUrl(repoUrl) to branch) { linkedSetOf() }
                    .add(cacheDirFor(repoUrl, branch, cacheRoot))
            }
        }

        val reposDir = cacheRoot.resolve("repos")
        // With no repos directory, only the expected paths are returned; mapValues turns the
        // mutable sets into read-only sets.
        if (!Files.exists(reposDir)) return indexed.mapValues { (_, paths) -> paths.toSet() }

        val entries = Files.list(reposDir).use { it.toList() }
        for (repoDir in entries) {
            // Requires .git to be a directory here, so plain files and checkouts whose .git is a
            // file are skipped.
            if (!Files.isDirectory(repoDir) || !Files.isDirectory(repoDir.resolve(".git"))) continue

            // A directory where either git command fails yields null and is skipped.
            runCatching {
                val remoteUrl = normalizeUrl(runGit(listOf("remote", "get-url", "origin"), repoDir, null).trim())
                val branch = runGit(listOf("branch", "--show-current"), repoDir, null).trim()
                remoteUrl to branch
            }.getOrNull()
                ?.takeIf { (remoteUrl, branch) -> targetBranches[remoteUrl]?.contains(branch) == true }
                ?.let { indexed.getOrPut(it) { linkedSetOf() }.add(repoDir) }
        }

        return indexed.mapValues { (_, paths) -> paths.toSet() }
    }

    /**
     * Every path is attempted even after an earlier failure, because runCatching is evaluated
     * before allDeleted in the && expression; the result is true only if every deletion succeeded.
     */
    fun deleteAll(paths: Set<Path>): Boolean =
        paths.fold(true) { allDeleted, path -> runCatching { path.deleteRecursively() }.isSuccess && allDeleted }

    /**
     * Removes only the hashed directory for this URL and branch; other matching clones that
     * indexClones may report are left alone.
     */
    fun removeCachedRepo(repoUrl: String, branch: String, cacheRoot: Path) {
        cacheDirFor(repoUrl, branch, cacheRoot).deleteRecursively()
    }

    /**
     * Uses the same credential and URL handling as fetch but touches no cache.
     */
    fun resolveDefaultBranch(
        repoUrl: String,
        token: String? = null,
        timeout: NetworkBudget? = null,
        useEnvToken: Boolean = true,
    ): String {
        val resolvedToken = resolveCredentials(repoUrl, token, useEnvToken)
        val resolvedRepoUrl = normalizeUrl(repoUrl)
        return findDefaultBranch(resolvedRepoUrl, resolvedToken, timeout)
    }

    /**
     * Replaces three forms of the token with ***: the whole value, the part after the first colon,
     * and the Base64 of the whole value, which is the form used in the Authorization header. For
     * "x-access-token:abc", "abc" is also masked.
     */
    fun redactSecret(message: String, token: String? = tokenProvider()): String {
        if (token.isNullOrBlank()) return message
        val candidates = listOf(token, token.substringAfter(':'), Base64.getEncoder().encodeToString(token.toByteArray(StandardCharsets.UTF_8)))

        return candidates
            .filter { it.isNotEmpty() }
            .fold(message) { redacted, candidate -> redacted.replace(candidate, "***") }
    }

    /**
     * Returns a "user:password" string or null. With useEnvToken false, only the explicit token is
     * used, and it is always prefixed. Otherwise the explicit token is tried first, then
     * tokenProvider, then the URL's userinfo. A token without a colon gets the x-access-token
     * user, so "abc" becomes "x-access-token:abc", and userinfo "bob" becomes "bob:".
     */
    private fun resolveCredentials(repoUrl: String, token: String?, useEnvToken: Boolean): String? {
        if (!useEnvToken) return token?.let { "x-access-token:$it" }

        val explicit = token ?: tokenProvider()
        if (!explicit.isNullOrBlank()) return if (explicit.contains(':')) explicit else "x-access-token:$explicit"

        // If the URL cannot be parsed as a URI, null is returned and git runs without credentials.
        return runCatching { URI(repoUrl).userInfo }.getOrNull()?.let { info ->
            if (info.contains(':')) info else "$info:"
        }
    }

    private fun resolveConfigFile(repoDir: Path, configPath: String?, repoUrl: String): Path {
        val requestedConfigPath = configPath?.takeIf { it.isNotBlank() }
        val relativePath = requestedConfigPath?.let(::resolveConfigPath) ?: defaultConfigPath(repoDir)
        // Normalizing after resolving collapses "..", so "../x.yaml" ends up outside repoDir and
        // fails the containment check below.
        val file = repoDir.resolve(relativePath).normalize()
        val displayPath = requestedConfigPath ?: CONFIG_FILE_NAME

        // Containment is checked before existence, so a path outside the repo is rejected without
        // its existence being reported.
        if (!file.startsWith(repoDir.normalize())) throw IllegalArgumentException("Config path '$displayPath' must stay within the fetched config repo.")
        if (!Files.exists(file)) throw IllegalArgumentException("Config file '$displayPath' was not found in config repo '$repoUrl'.")

        return file
    }

    private fun resolveConfigPath(configPath: String): Path {
        val path = Path.of(configPath)
        // An absolute path would make resolve ignore repoDir entirely.
        if (path.isAbsolute) {
            throw IllegalArgumentException("Config path '$configPath' must be relative when --config-repo-url is used.")
        }
        return path.normalize()
    }

    private fun defaultConfigPath(repoDir: Path): Path {
        val rootConfigPath = Path.of(CONFIG_FILE_NAME)
        // Only the repo root is checked; no other directory is searched.
        if (Files.exists(repoDir.resolve(rootConfigPath))) return rootConfigPath

        throw IllegalArgumentException(
            "No config file was provided and '$CONFIG_FILE_NAME' was not found at the root of the fetched config repo. Use --config if your config file is stored somewhere else in the repo."
        )
    }

    /**
     * Returns true when a clone happened or a refresh moved HEAD. A non-git leftover at the
     * destination is deleted first so the clone starts from an empty target.
     */
    private fun ensureRepo(req: CloneRequest): Boolean {
        Files.createDirectories(req.destination.parent)
        if (!isGitRepo(req.destination)) {
            if (Files.exists(req.destination)) req.destination.deleteRecursively()
            cloneRepo(req)
            return true
        }

        return refreshRepo(req)
    }

    /**
     * Without a budget, git clones straight into the destination. With a budget, only the network
     * clone runs under the deadline, into a staging directory. Checkout then happens locally
     * through reset, and the result is moved into place so the destination only appears once it is
     * complete.
     */
    private fun cloneRepo(req: CloneRequest) {
        System.err.println("Cloning config repo...")
        val budget = req.timeout

        if (budget == null) {
            runGit(listOf("clone", "--depth", "1", "--branch", req.branch, req.repoUrl, req.destination.toAbsolutePath().toString()), null, req.token)
            return
        }

        // Created beside the destination, so the later move stays within the same parent
        // directory.
        val staging = Files.createTempDirectory(req.destination.parent, ".clone-")
        try {
            runGit(listOf("clone", "--no-checkout", "--depth", "1", "--branch", req.branch, req.repoUrl, staging.toAbsolutePath().toString()), null, req.token, budget)
            runGit(listOf("reset", "--hard", "HEAD"), staging, req.token)
            Files.move(staging, req.destination)
        } finally {
            // After a successful move, staging no longer exists and the delete returns at once;
            // after a failure, it removes the partial clone.
            staging.deleteRecursively()
        }
    }

    /**
     * Sets origin to the current URL before fetching, so the fetch goes to that URL; only the
     * fetch is subject to the budget. If the local HEAD already equals the fetched tip, nothing
     * else runs and false is returned. Otherwise the branch is force-recreated at the tip,
     * hard-reset, and untracked files and directories are cleaned.
     */
    private fun refreshRepo(req: CloneRequest): Boolean {
        val branch = req.branch
        val destination = req.destination
        val token = req.token
        val timeout = req.timeout
        runGit(listOf("remote", "set-url", "origin", req.repoUrl), destination, token)
        runGit(listOf("fetch", "--depth", "1", "origin", branch), destination, token, timeout)

        val currentHead = revParse("HEAD", destination, token)
        val latestHead = revParse("origin/$branch", destination, token)
        if (currentHead == latestHead) return false

        System.err.println("Refreshing config repo...")
        runGit(listOf("checkout", "--force", "-B", branch, "origin/$branch"), destination, token)
        runGit(listOf("reset", "--hard", "origin/$branch"), destination, token)
        runGit(listOf("clean", "-fd"), destination, token)
        return true
    }

    /**
     * Accepts .git as either a file or a directory, unlike the stricter check in indexClones.
     */
    private fun isGitRepo(dir: Path): Boolean = Files.isDirectory(dir) && Files.exists(dir.resolve(".git"))

    private fun revParse(ref: String, cwd: Path?, token: String?): String = runGit(listOf("rev-parse", ref), cwd, token).trim()

    /**
     * Expects a symref line from ls-remote such as "ref: refs/heads/main\tHEAD", which yields
     * "main". If no such line is present, it throws with the token redacted from the message.
     */
    private fun findDefaultBranch(normalizedRepoUrl: String, token: String?, timeout: NetworkBudget?): String {
        System.err.println("Determining default branch for config repo...")
        return runGit(listOf("ls-remote", "--symref", normalizedRepoUrl, "HEAD"), null, token, timeout)
            .lineSequence()
            .firstOrNull { it.startsWith("ref: refs/heads/") && it.endsWith("\tHEAD") }
            ?.substringAfter("ref: refs/heads/")
            ?.substringBefore('\t')
            ?: throw IllegalArgumentException(redactSecret("Failed to determine the default branch for config repo '$normalizedRepoUrl'.", token))
    }

    /**
     * Produces 64 lowercase hex characters, which are safe to use as a directory name.
     */
    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

    private fun cacheDirFor(repoUrl: String, branch: String, cacheRoot: Path): Path =
        cacheRoot.resolve("repos").resolve(sha256Hex("${normalizeUrl(repoUrl)}\u0000$branch"))

    /**
     * Only http and https URLs are normalized; ssh or scp-style URLs, parse failures and a null
     * result from UrlNormalizer all return the input unchanged.
     */
    private fun normalizeUrl(url: String): String =
        runCatching {
            val uri = URI(url)
            if (uri.scheme?.lowercase() !in setOf("http", "https")) return url
            UrlNormalizer.normalize(uri)?.toString()
        }.getOrNull() ?: url

    /**
     * Runs git with the given arguments and returns its stdout; a non-zero exit becomes a typed
     * exception.
     */
    private fun runGit(args: List<String>, cwd: Path?, token: String?, timeout: NetworkBudget? = null): String {
        val process = ProcessBuilder(listOf("git") + args)

        configureGitEnv(process.environment())
        // The header is scoped to the first http(s) argument. For fetch, it is scoped to origin's
        // URL, read by a nested call without a token. Other commands with neither get no header.
        val remoteUrl = args.firstOrNull { arg -> arg.startsWith("https://", ignoreCase = true) || arg.startsWith("http://", ignoreCase = true) }
            ?: if (cwd != null && args.firstOrNull() == "fetch") {
                runGit(listOf("remote", "get-url", "origin"), cwd, null).trim()
            } else {
                null
            }

        val gitConfig = mutableListOf<Pair<String, String>>()
        // Clearing the helper list keeps stored credentials out. Redirects are not followed.
        gitConfig += "credential.helper" to ""
        gitConfig += "http.followRedirects" to "false"
        if (remoteUrl != null) {
            val prefix = "http." + remoteUrl + ".extraHeader"
            // The empty value first resets any extraHeader entries inherited for this URL, so only
            // the header added next applies.
            gitConfig += prefix to ""
            if (token != null) {
                val encoded = Base64.getEncoder().encodeToString(token.toByteArray(StandardCharsets.UTF_8))
                gitConfig += prefix to "Authorization: Basic $encoded"
            } else {
                gitConfig += prefix to "Authorization:"
            }
        }

        // New entries are numbered after any count already in the environment, so inherited
        // entries keep their slots. With a base of 2, the four new keys take indexes 2 to 5 and
        // the count becomes 6.
        val baseCount = process.environment()["GIT_CONFIG_COUNT"]?.toIntOrNull() ?: 0
        process.environment()["GIT_CONFIG_COUNT"] = (baseCount + gitConfig.size).toString()
        gitConfig.forEachIndexed { index, (key, value) ->
            process.environment()["GIT_CONFIG_KEY_${baseCount + index}"] = key
            process.environment()["GIT_CONFIG_VALUE_${baseCount + index}"] = value
        }

        // Prompting and every tracing variable are switched off so git does not ask for
        // credentials or log the Authorization header.
        process.environment()["GIT_ASKPASS"] = ""
        process.environment().keys.filter { it.startsWith("GIT_TRACE") }.forEach { process.environment()[it] = "0" }
        process.environment()["GIT_TRACE"] = "0"
        process.environment()["GIT_TRACE_CURL"] = "0"
        process.environment()["GIT_CURL_VERBOSE"] = "0"
        process.redirectErrorStream(false)
        if (cwd != null) process.directory(cwd.toFile())

        val startNanos = System.nanoTime()
        // The deadline is fixed before the process starts; the budget records elapsed time in the
        // finally block whether the call succeeds or fails.
        val deadline = timeout?.deadlineFrom(startNanos)
        val running = process.start()
        // Both streams are drained on their own threads so a full pipe cannot stall git before
        // waitFor returns.
        val stdout = readAsync(running.inputStream)
        val stderr = readAsync(running.errorStream)
        val (exitCode, output, error) = try {
            if (deadline == null) {
                running.waitFor()
            } else if (!running.waitFor(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) {
                throw TimeoutException()
            }
            Triple(running.exitValue(), stdout.await(deadline), stderr.await(deadline))
        } catch (timeoutException: TimeoutException) {
            // Descendants are killed too, since git runs helper processes for network transports.
            killProcessTree(running)
            throw GitTimeoutException()
        } catch (interruption: InterruptedException) {
            killProcessTree(running)
            // The interrupt flag is restored before the interruption is surfaced as a
            // cancellation.
            Thread.currentThread().interrupt()
            throw CancellationException("Git operation interrupted.").apply { initCause(interruption) }
        } catch (exception: ExecutionException) {
            // Rethrows the reader's own failure instead of the wrapper.
            exception.cause?.let { throw it }
            throw exception
        } finally {
            timeout?.record(startNanos)
        }

        if (exitCode != 0) {
            // Prefers stderr, then stdout, then a generic message; PATH is added for diagnosis and
            // the token is redacted.
            val errorMessage = error.ifBlank { output }.trim().ifBlank { "git ${args.joinToString(" ")} failed." }
            val diagnosticMessage = redactSecret("$errorMessage\nPATH: ${process.environment()["PATH"]}", token)
            // The order matters. Auth markers win over not-found markers. "connection timed out"
            // appears in both later lists, so it becomes a timeout only when a budget is set, and
            // a network error otherwise.
            when {
                isAuthFailure(errorMessage) -> throw GitAuthException()
                errorMessage.contains("returned error: 404", ignoreCase = true) ||
                    (errorMessage.contains("repository", ignoreCase = true) &&
                    errorMessage.contains("not found", ignoreCase = true)) -> throw GitRepoNotFoundException()
                timeout != null && isTimeoutError(errorMessage) -> throw GitTimeoutException()
                isTransientError(errorMessage) -> throw GitNetworkException(diagnosticMessage)
                else -> throw IllegalArgumentException(diagnosticMessage)
            }
        }
        return output
    }

    private fun configureGitEnv(env: MutableMap<String, String>) {
        // BatchMode stops ssh from prompting, just as GIT_TERMINAL_PROMPT stops git from
        // prompting.
        env["GIT_SSH_COMMAND"] = "ssh -o BatchMode=yes"
        env["GIT_TERMINAL_PROMPT"] = "0"

        // Append common Unix tool directories to PATH so git and ssh can be found.
        val unixToolPaths = if (isWindows()) emptyList() else listOf("/usr/bin", "/usr/local/bin", "/opt/homebrew/bin")
        val existing = env["PATH"].orEmpty()
        // Existing entries keep their priority because the extra directories are appended; blank
        // and duplicate entries are removed.
        env["PATH"] = (existing.split(File.pathSeparator) + unixToolPaths)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(File.pathSeparator)
    }

    private fun killProcessTree(process: Process) {
        // Destroy descendants first, then the process itself.
        process.descendants().use { handles -> handles.forEach(ProcessHandle::destroyForcibly) }
        process.destroyForcibly()
    }

    /**
     * Each wait uses only the time left; when none is left, get throws TimeoutException unless the
     * output is already complete.
     */
    private fun FutureTask<String>.await(deadline: Long?): String =
        if (deadline == null) get()
        else get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)

    private fun readAsync(stream: InputStream): FutureTask<String> {
        val task = FutureTask(Callable { stream.bufferedReader().use { it.readText() } })
        // Daemon threads keep a stuck read from holding the JVM open.
        Thread(task, "ralraro-config-git-output").apply { isDaemon = true }.start()
        return task
    }

    private fun isWindows(): Boolean = System.getProperty("os.name").lowercase().contains("win")

    private fun isAuthFailure(message: String): Boolean {
        val markers = listOf(
            "authentication failed",
            "invalid username or password",
            "invalid username or token",
            "http basic: access denied",
            "password authentication is not supported",
            "http 401",
            "returned error: 401",
            "could not read username",
            "could not read password"
        )
        // Matched as case-insensitive substrings anywhere in git's output.
        return markers.any { message.contains(it, ignoreCase = true) }
    }

    private fun isTimeoutError(errorMessage: String): Boolean {
        val markers = listOf(
            "connection timed out",
            "operation timed out",
            "tls handshake timeout",
            "timeout was reached",
            "operation too slow",
            "curl 28"
        )
        return markers.any { errorMessage.contains(it, ignoreCase = true) }
    }

    /**
     * The "http 5" and "returned error: 5" markers cover every 5xx status, such as "returned
     * error: 503".
     */
    private fun isTransientError(errorMessage: String): Boolean {
        val markers = listOf(
            "could not resolve host",
            "could not resolve proxy",
            "failed to connect",
            "connection timed out",
            "operation timed out",
            "connection reset",
            "network is unreachable",
            "temporary failure in name resolution",
            "unexpected disconnect",
            "remote end hung up",
            "connection refused",
            "no route to host",
            "http 429",
            "http 5",
            "returned error: 429",
            "returned error: 5",
            "http/2 stream",
            "http2 stream",
            "curl 92",
            "curl 56",
            "gnutls_handshake() failed",
            "ssl_error_syscall",
            "tls handshake timeout",
            "tls connection was non-properly terminated",
            "schannel: failed to receive handshake"
        )
        return markers.any { errorMessage.contains(it, ignoreCase = true) }
    }

    private fun Path.deleteRecursively() {
        if (!Files.exists(this)) return
        // Reverse order puts children before their parents, so each directory is empty when it is
        // deleted.
        Files.walk(this).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
        }
    }

    /**
     * Holds clone and refresh inputs; repoUrl is already normalized and token is already in
     * "user:password" form or null.
     */
    private class CloneRequest(
        val repoUrl: String,
        val branch: String,
        val destination: Path,
        val token: String?,
        val timeout: NetworkBudget?,
    )

}
