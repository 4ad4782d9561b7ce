/*
 * Adapts a StubServer into a Path callback that forwards each path to onFileChanged.
 */
package io.ralraro.openapi.internal.stateful

import java.nio.file.Path

internal class PathCallback(private val receiver: StubServer) : Function1<Path, Unit> {
    override operator fun invoke(path: Path): Unit = receiver.onFileChanged(path)
}
