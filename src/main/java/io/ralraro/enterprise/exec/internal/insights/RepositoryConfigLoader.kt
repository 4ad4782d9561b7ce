/*
 * Loads lint configuration from a remote config repository and caches it in RepositoryStore, keyed
 * by normalized repository URL and branch. A foreground load normalizes the URL and resolves the
 * branch under the repository lock in runLocked. It then takes the per-key lock and either returns
 * cached config or calls fetchConfig. fetchConfig brackets each fetch with beginFetch and
 * endFetch, stores the result and marks the key failed on error. Background refresh prunes cached
 * branch keys and re-fetches refreshable keys under the same two locks, always repository lock
 * first and key lock second.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.internal.a.b.ConfigRepoFetcher
import io.ralraro.linter.internal.a.b.NetworkBudget
import io.ralraro.linter.internal.a.b.UrlNormalizer
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CancellationException

class RepositoryConfigLoader(
    private val store: RepositoryStore,
    private val repositoryDir: Path,
    private val branchResolver: ((String, String?, String?) -> String?)? = null,
) {
    /**
     * Returns the stored config when the store has one for this key and token, otherwise fetches.
     * One NetworkBudget is shared by branch resolution and the fetch within this call.
     */
    fun loadConfig(configRepo: String, requestedCommitSha: String?, authToken: String?): LintConfigSource {
        val repositoryUri = URI(configRepo)
        // The normalized URL is used for locking and cache lookups, while the raw configRepo
        // string is what gets passed to network calls; normalizeUrl throws
        // IllegalArgumentException when the normalizer yields null.
        val repositoryUrl = normalizeUrl(repositoryUri)
        val budget = NetworkBudget()
        return runLocked(configRepo, repositoryUrl, requestedCommitSha, authToken, budget) {
            fetchForUri(repositoryUri, requestedCommitSha, authToken, configRepo, budget, it)
        }
    }

    /**
     * Unlike loadConfig, this never returns stored config: it always fetches under the key lock,
     * though the branch itself may still come from the store.
     */
    fun loadConfigForBranch(configRepo: String, commitSha: String?, authToken: String?): LintConfigSource {
        val repositoryUri = URI(configRepo)
        val repositoryUrl = normalizeUrl(repositoryUri)
        val budget = NetworkBudget()
        return runLocked(configRepo, repositoryUrl, commitSha, authToken, budget) {
            loadForUri(
                repositoryUri,
                configRepo,
                commitSha,
                authToken,
                budget,
                it
            )
        }
    }

    /**
     * Asks the linter about cached branches per repository, then lets removeKeysWhere drop each
     * key for which deleteCachedRepositoryBranch returns true on the worktrees found for that
     * (url, branch) pair.
     */
    fun refreshCachedBranches() {
        val keys = store.cachedBranchKeys()
        if (keys.isEmpty()) return
        // Example: keys (u, main), (u, dev), (v, main) become {u: {main, dev}, v: {main}}.
        val urlsBranches = keys
            .groupBy { it.repositoryUrl }
            .mapValues { it.value.map(ConfigRepositoryCacheKey::branch).toSet() }
        val trackedBranches = RalraroLinter.findCachedRepositoryBranches(urlsBranches, repositoryDir)
        store.removeKeysWhere(keys) {
            // A pair missing from the linter's result yields an empty list rather than null.
            val untrackedWorktrees = trackedBranches[it.repositoryUrl to it.branch].orEmpty()
            RalraroLinter.deleteCachedRepositoryBranch(untrackedWorktrees)
        }
    }

    fun refreshEntries() {
        // Keys are refreshed one after another, and refreshConfig swallows ordinary exceptions, so
        // one failing key does not stop the rest.
        for (key in store.refreshableKeys()) {
            refreshEntry(key)
        }
    }

    fun getRepositories(): List<CachedConfigMetadata> = store.cachedRepositories()

    // Resolves the branch under the repository lock, remembering it when it was not cached yet.
    private fun <T> runLocked(
        requestedRepositoryUrl: String,
        repositoryUrl: String,
        requestedCommitSha: String?,
        authToken: String?,
        budget: NetworkBudget,
        operation: (String) -> T,
    ): T {
        return store.withRepositoryLock(repositoryUrl) {
            // The lookup uses the normalized URL plus the requested SHA, which may be null.
            val resolvedBranch = store.cachedBranch(repositoryUrl, requestedCommitSha) ?: run {
                // The injected resolver is tried first; if it is absent or returns null,
                // ConfigRepoFetcher resolves the branch using the raw URL. recordRequest gets true
                // as its third argument, the flag fetchConfig names updateHeadSha.
                val value = branchResolver?.invoke(requestedRepositoryUrl, authToken, requestedCommitSha)
                    ?: ConfigRepoFetcher.resolveDefaultBranch(requestedRepositoryUrl, authToken, budget, false)
                store.recordRequest(
                    ConfigRepositoryCacheKey(repositoryUrl, value),
                    authToken,
                    true
                )
                value
            }
            // The operation runs while the repository lock is still held, so the key lock is
            // always nested inside it.
            operation(resolvedBranch)
        }
    }

    private fun refreshEntry(cacheKey: ConfigRepositoryCacheKey) {
        // The host falls back to an empty string and is only used as logging context.
        val repoHost = URI(cacheKey.repositoryUrl).host ?: ""
        val context = mapOf("configHost" to repoHost)
        // Same lock order as runLocked: repository first, then key.
        store.withRepositoryLock(cacheKey.repositoryUrl) {
            store.withKeyLock(cacheKey) { refreshConfig(cacheKey, context) }
        }
    }

    private fun fetchForUri(
        repositoryUri: URI,
        requestedCommitSha: String?,
        authToken: String?,
        requestedRepositoryUrl: String,
        budget: NetworkBudget,
        branch: String,
    ): LintConfigSource {
        // A null key is rejected with the same message normalizeUrl uses.
        val cacheKey = cacheKey(repositoryUri, branch)
            ?: throw IllegalArgumentException("Config repository URL must have a valid authority.")
        return store.withKeyLock(cacheKey) {
            getCachedOrFetch(
                cacheKey, requestedCommitSha, requestedRepositoryUrl, authToken, branch, budget
            )
        }
    }

    private fun loadForUri(
        repositoryUri: URI,
        requestedRepositoryUrl: String,
        requestedCommitSha: String?,
        authToken: String?,
        budget: NetworkBudget,
        branch: String,
    ): LintConfigSource {
        val cacheKey = cacheKey(repositoryUri, branch)
            ?: throw IllegalArgumentException("Config repository URL must have a valid authority.")
        return store.withKeyLock(cacheKey) {
            loadConfigFor(
                requestedRepositoryUrl, requestedCommitSha, authToken, cacheKey, branch, budget
            )
        }
    }

    private fun getCachedOrFetch(
        cacheKey: ConfigRepositoryCacheKey,
        requestedCommitSha: String?,
        repositoryUrl: String,
        authToken: String?,
        branch: String,
        budget: NetworkBudget,
    ): LintConfigSource {
        // The token is part of the lookup, so a stored config can miss for a different token.
        val cachedConfig = store.cachedConfig(cacheKey, authToken)
        if (cachedConfig != null) {
            return cachedConfig
        }
        // The head SHA is updated only when no commit SHA was requested, and the caller waits for
        // the store's latest value.
        return fetchConfig(
            repositoryUrl, authToken, requestedCommitSha == null, cacheKey, branch, budget, true
        )
    }

    private fun loadConfigFor(
        repositoryUrl: String,
        requestedCommitSha: String?,
        authToken: String?,
        cacheKey: ConfigRepositoryCacheKey,
        branch: String,
        budget: NetworkBudget,
    ): LintConfigSource {
        return fetchConfig(
            repositoryUrl, authToken, requestedCommitSha == null, cacheKey, branch, budget, true
        )
    }

    private fun fetchConfig(
        repositoryUrl: String,
        authToken: String?,
        updateHeadSha: Boolean,
        cacheKey: ConfigRepositoryCacheKey,
        branch: String,
        budget: NetworkBudget,
        waitForCacheUpdate: Boolean,
    ): LintConfigSource {
        // The state returned here is passed back to storeFetched and endFetch. The finally block
        // ends the fetch even on failure or cancellation.
        val previousState = store.beginFetch(cacheKey)
        try {
            val config = RalraroLinter.loadRepositoryConfig(
                repositoryUrl,
                authToken,
                repositoryDir,
                branch,
                budget
            ) {
                // The linter decides when to invoke this callback, which records the request for
                // this key.
                storeBranch(cacheKey, authToken, updateHeadSha)
            }

            val responseConfig = LintConfigSource(config.config, config.configRepositoryHeadCommitSha, config.resolvedBranch, config.configSpecPath)
            // When storeFetched returns true, the store's version is preferred. Foreground callers
            // use awaitLatest and background refresh uses latest; both fall back to this fetch's
            // result on null.
            val shouldWait = store.storeFetched(cacheKey, responseConfig, updateHeadSha, previousState)
            return if (!shouldWait) responseConfig else {
                if (waitForCacheUpdate) {
                    store.awaitLatest(cacheKey) ?: responseConfig
                } else {
                    store.latest(cacheKey) ?: responseConfig
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (exception: Exception) {
            store.markFailed(cacheKey, "Configuration refresh failed.")
            throw exception
        } finally {
            store.endFetch(cacheKey, previousState)
        }
    }

    private fun normalizeUrl(repositoryUri: URI): String =
        requireNotNull(UrlNormalizer.normalize(repositoryUri)) {
            "Config repository URL must have a valid authority."
        }.toString()

    private fun storeBranch(
        cacheKey: ConfigRepositoryCacheKey,
        authToken: String?,
        updateHeadSha: Boolean,
    ) {
        store.recordRequest(cacheKey, authToken, updateHeadSha)
    }

    private fun refreshConfig(
        cacheKey: ConfigRepositoryCacheKey,
        logContextRef: Map<String, String>,
    ) {
        // The key may have stopped being refreshable between refreshEntries listing it and the
        // locks being acquired; in that case refresh is skipped.
        if (!store.refreshableKeys().contains(cacheKey)) return
        // The token is looked up per repository URL, not per branch.
        val authToken = store.authTokenFor(cacheKey.repositoryUrl)

        LintLogger.debug("config", "config.refresh_started", logContextRef + ("outcome" to "started"))
        try {
            // Background refresh leaves the head SHA alone, uses a fresh budget and does not wait
            // for the store.
            fetchConfig(
                cacheKey.repositoryUrl, authToken, false, cacheKey, cacheKey.branch, NetworkBudget(), false
            )
            LintLogger.debug("config", "config.refresh_succeeded", logContextRef + ("outcome" to "success"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failure is logged twice: at info with the exception type, then at error with the
            // exception itself.
            LintLogger.info(
                "config",
                "config.refresh_failed",
                logContextRef + mapOf("outcome" to "failure", "exceptionType" to e::class.java.name)
            )
            val exception = e
            LintLogger.error(
                "config",
                "config.refresh_failed",
                logContextRef + mapOf(
                    "stage" to "background_refresh",
                    "outcome" to "failure"
                ),
                exception
            )
        }
    }
}
