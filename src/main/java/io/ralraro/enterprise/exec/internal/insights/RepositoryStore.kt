/*
 * The lint server's thread-safe cache of config repository state, keyed by normalized repository
 * URL and branch. Per key it keeps the loaded config, the token of its last request, when it was
 * last requested and its last refresh failure; per repository the head (default) branch and the
 * token for background refresh. A requested branch is used as given; without one the head branch
 * is used once known. Non-head branches idle for an hour are offered for pruning. Two lock
 * families order the loader's work: a repository lock, then a key lock inside it.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class RepositoryStore(private val clock: Clock = Clock.systemUTC()) {
    private class Entry(var token: String?, var requestedAt: Instant) {
        var config: LintConfigSource? = null
        var failure: String? = null
        var failureAt: Instant? = null
    }

    private val entries = LinkedHashMap<ConfigRepositoryCacheKey, Entry>()
    private val headBranches = HashMap<String, String>()
    private val tokens = HashMap<String, String?>()
    private val repositoryLocks = ConcurrentHashMap<String, ReentrantLock>()
    private val keyLocks = ConcurrentHashMap<ConfigRepositoryCacheKey, ReentrantLock>()

    fun <T> withRepositoryLock(url: String, block: () -> T): T =
        repositoryLocks.computeIfAbsent(url) { ReentrantLock() }.withLock(block)

    fun <T> withKeyLock(key: ConfigRepositoryCacheKey, block: () -> T): T =
        keyLocks.computeIfAbsent(key) { ReentrantLock() }.withLock(block)

    @Synchronized
    fun cachedBranch(url: String, requestedBranch: String?): String? = requestedBranch ?: headBranches[url]

    @Synchronized
    fun recordRequest(key: ConfigRepositoryCacheKey, token: String?, updateHead: Boolean) {
        entries.getOrPut(key) { Entry(token, clock.instant()) }.apply { this.token = token; requestedAt = clock.instant() }
        tokens[key.repositoryUrl] = token
        if (updateHead) headBranches[key.repositoryUrl] = key.branch
    }

    /** Loaded branches other than their repository's head branch that nobody asked for within the last hour. */
    @Synchronized
    fun cachedBranchKeys(): List<ConfigRepositoryCacheKey> = entries.keys.filter(::isIdleBranch)

    /** Drops each key that is still idle and for which predicate (which removes its clones) returns true. */
    fun removeKeysWhere(keys: List<ConfigRepositoryCacheKey>, predicate: (ConfigRepositoryCacheKey) -> Boolean) {
        keys.forEach { key ->
            withRepositoryLock(key.repositoryUrl) {
                withKeyLock(key) {
                    if (synchronized(this) { isIdleBranch(key) } && predicate(key)) synchronized(this) { entries.remove(key) }
                }
            }
        }
    }

    @Synchronized
    fun refreshableKeys(): Set<ConfigRepositoryCacheKey> = entries.filterValues { it.config != null }.keys.toSet()

    @Synchronized
    fun cachedRepositories(): List<CachedConfigMetadata> = entries.mapNotNull { (key, entry) ->
        entry.config?.let {
            CachedConfigMetadata(key.repositoryUrl, key.branch, it.commitSha, it.configPath, entry.failure != null, entry.failure, entry.failureAt)
        }
    }

    /** The loaded config, only for the token it was last requested with. */
    @Synchronized
    fun cachedConfig(key: ConfigRepositoryCacheKey, token: String?): LintConfigSource? =
        entries[key]?.takeIf { it.token == token && it.config != null }?.let {
            it.requestedAt = clock.instant()
            it.config
        }

    /** Returns the config stored before this fetch, to hand back to storeFetched and endFetch. */
    @Synchronized
    fun beginFetch(key: ConfigRepositoryCacheKey): LintConfigSource? =
        entries.getOrPut(key) { Entry(tokens[key.repositoryUrl], clock.instant()) }.config

    /**
     * Stores the fetched config when the key still holds what the fetch began with, and returns
     * false; returns true when the key changed or went away meanwhile, so the store's own value wins.
     */
    @Synchronized
    fun storeFetched(key: ConfigRepositoryCacheKey, config: LintConfigSource, updateHead: Boolean, previous: LintConfigSource?): Boolean {
        val entry = entries[key]?.takeIf { it.config === previous } ?: return true
        entry.config = config
        entry.failure = null
        entry.failureAt = null
        if (updateHead) headBranches[key.repositoryUrl] = key.branch
        return false
    }

    // Fetches of one key run one at a time under its key lock, so the stored config is already final.
    fun awaitLatest(key: ConfigRepositoryCacheKey): LintConfigSource? = latest(key)

    @Synchronized
    fun latest(key: ConfigRepositoryCacheKey): LintConfigSource? = entries[key]?.config

    @Synchronized
    fun markFailed(key: ConfigRepositoryCacheKey, message: String) {
        entries[key]?.apply { failure = message; failureAt = clock.instant() }
    }

    /** A key whose first fetch stored nothing is forgotten again. */
    @Synchronized
    fun endFetch(key: ConfigRepositoryCacheKey, previous: LintConfigSource?) {
        if (previous == null && entries[key]?.config == null) entries.remove(key)
    }

    @Synchronized
    fun authTokenFor(url: String): String? = tokens[url]

    private fun isIdleBranch(key: ConfigRepositoryCacheKey): Boolean {
        val entry = entries[key] ?: return false
        return entry.config != null && headBranches[key.repositoryUrl] != key.branch &&
            entry.requestedAt.isBefore(clock.instant().minus(BRANCH_IDLE_LIMIT))
    }

    private companion object {
        val BRANCH_IDLE_LIMIT: Duration = Duration.ofHours(1)
    }
}
