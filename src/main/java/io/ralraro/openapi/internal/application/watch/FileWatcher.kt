/*
 * Watches directory trees for create, delete and modify events on one daemon thread and passes
 * each changed path to a callback. Callers register paths with watch, may set exclusions with
 * excludePaths, and call start to begin the loop that blocks on the shared watch service. Each
 * watched directory has one WatchKey, stored in watchKeys under its real path. refreshWatches also
 * watches the nearest existing parent directories of excluded paths and non-directory roots, and
 * it cancels watches that are no longer needed. stop is one-way: once it has run, start and watch
 * throw.
 */
package io.ralraro.openapi.internal.application.watch

import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class FileWatcher {
    private val watchService = FileSystems.getDefault().newWatchService()
    /**
     * Keys are real paths, so a directory reached through a symbolic link is registered only once.
     */
    private val watchKeys = ConcurrentHashMap<Path, WatchKey>()
    private val watchedRoots = ConcurrentHashMap.newKeySet<Path>()
    private val excludedPaths = ConcurrentHashMap.newKeySet<Path>()
    private val stopped = AtomicBoolean(false)
    private var watcherThread: Thread? = null

    @Synchronized
    fun start(verbose: Boolean = true, callback: (changedPath: Path) -> Unit) {
        if (stopped.get()) throw IllegalStateException("File watcher has been stopped")
        // A repeated start is ignored, so only the first callback ever receives events.
        if (watcherThread != null) return

        watcherThread = thread(start = true, isDaemon = true) {
            runLoop(verbose, callback)
        }
    }

    @Synchronized
    fun watch(paths: List<Path>) {
        check(!stopped.get()) { "File watcher has been stopped" }

        paths.forEach { path ->
            val root = path.takeIf { Files.isDirectory(it) }?.toRealPath() ?: path.toAbsolutePath().normalize()
            watchedRoots.add(root)
            registerTree(root)
        }
        refreshWatches()
    }

    @Synchronized
    fun excludePaths(paths: List<Path>) {
        // Each call replaces the earlier exclusions instead of adding to them.
        excludedPaths.clear()
        excludedPaths.addAll(paths.map { it.toAbsolutePath().normalize() })
        refreshWatches()
    }

    private fun registerTree(root: Path) {
        if (!Files.isDirectory(root)) return
        Files.walk(root).use { stream ->
            stream
                .filter { Files.isDirectory(it) }
                .forEach { registerDirectory(it) }
        }
    }

    private fun registerDirectory(path: Path) {
        val realPath = path.toRealPath()
        watchKeys.computeIfAbsent(realPath) {
            realPath.register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY,
            )
        }
    }

    // Watches the nearest existing directories of excluded paths and non-directory roots
    // that are not already covered by a watched root tree.
    private fun refreshWatches() {
        // For example, an excluded /a/b/c.yaml where only /a exists resolves to /a. It is then
        // dropped if /a lies inside a watched root tree, because the tree walk already watches it.
        val targetDirectories = (excludedPaths + watchedRoots.filterNot { Files.isDirectory(it) }).mapNotNull(::nearestDirectory)
            .map { it.toRealPath() }
            .filterNot(::isUnderRoot)
            .toSet()

        for ((path, key) in watchKeys) {
            // The two-argument remove succeeds only if the key is still the one mapped, so a key
            // registered again meanwhile is not cancelled.
            if (!isUnderRoot(path) && path !in targetDirectories && watchKeys.remove(path, key)) {
                key.cancel()
            }
        }

        targetDirectories.forEach { directory ->
            runCatching { registerDirectory(directory) }.onFailure(::consoleLog)
        }
    }

    private fun nearestDirectory(path: Path?): Path? {
        var current = path
        while (current != null && !Files.isDirectory(current)) {
            current = current.parent
        }
        return current
    }

    /**
     * startsWith compares whole path components, so /p/specs/x is under /p/specs but /p/specsX is
     * not.
     */
    private fun isUnderRoot(path: Path): Boolean = watchedRoots.any(path::startsWith)

    private fun processKey(key: WatchKey, dir: Path, verbose: Boolean, callback: (changedPath: Path) -> Unit) {
        for (event in key.pollEvents()) {
            if (stopped.get()) return
            processEvent(event, dir, verbose, callback)
        }

        // A key that fails to reset is no longer valid, often because its directory was removed.
        // Its tree is walked again if the directory still exists, and the directory itself is
        // reported.
        if (!key.reset()) {
            watchKeys.remove(dir, key)
            if (Files.isDirectory(dir) && isUnderRoot(dir)) {
                runCatching { registerTree(dir) }.onFailure(::consoleLog)
            }
            refreshWatches()
            notifyListener(callback, dir)
        }
    }

    private fun processEvent(event: WatchEvent<*>, dir: Path, verbose: Boolean, callback: (changedPath: Path) -> Unit) {
        val kind = event.kind()
        // An overflow means events were dropped, so the whole directory is reported as changed.
        if (kind == StandardWatchEventKinds.OVERFLOW) {
            notifyListener(callback, dir)
            return
        }

        val path = event.context() as? Path ?: return
        val full = dir.resolve(path).toAbsolutePath().normalize()
        if (verbose) {
            consoleLog(StringLog("Detected $kind for: $path (Full: $full)"))
        }

        // A new subdirectory must be registered here, or changes inside it would never be seen.
        if (kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(full)) {
            if (isUnderRoot(full)) {
                runCatching { registerTree(full) }.onFailure(::consoleLog)
            }
            refreshWatches()
        }

        // A deleted entry no longer exists on disk, so it is reported by its event kind alone.
        if (Files.isRegularFile(full) || Files.isDirectory(full) || kind == StandardWatchEventKinds.ENTRY_DELETE) {
            notifyListener(callback, full)
        }
    }

    private fun notifyListener(callback: (changedPath: Path) -> Unit, path: Path) {
        if (stopped.get()) return
        // Exceptions from the callback are logged, so one failing callback does not end the loop.
        runCatching { callback(path) }.onFailure(::consoleLog)
    }

    fun getWatchedCount(): Int = watchKeys.size

    @Synchronized
    fun stop() {
        // compareAndSet ensures that the shutdown steps run only once.
        if (!stopped.compareAndSet(false, true)) return
        watcherThread?.interrupt()
        runCatching { watchService.close() }
        watchKeys.clear()
    }

    private fun runLoop(verbose: Boolean, callback: (changedPath: Path) -> Unit) {
        try {
            while (true) {
                // take blocks until a key is signalled; stop ends the wait by closing the service
                // or interrupting the thread.
                val key = watchService.take()
                val dir = key.watchable() as? Path ?: continue

                processKey(key, dir, verbose, callback)
            }
        } catch (e: ClosedWatchServiceException) {
            // Expected when stopping.
        } catch (e: InterruptedException) {
            // Expected when stop() interrupts the watcher thread.
        } catch (e: Exception) {
            consoleLog("Error in file watcher: ${e.message}")
            // Any other error stops the watcher for good, so later events are never delivered.
            stop()
        }
    }
}
