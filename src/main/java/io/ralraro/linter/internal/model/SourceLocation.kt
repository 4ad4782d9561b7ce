/*
 * A place in a specification file: the file path and a JSON pointer ("#/paths/~1pets/get") into it.
 * child appends one escaped pointer segment; source gives the file's absolute reference, which the
 * report writers use to find the file's text.
 */
package io.ralraro.linter.internal.model

import java.nio.file.Path

data class SourceLocation(
    val path: String,
    val pointer: String? = "#",
) {
    val source: SourceRef
        get() = SourceRef(runCatching { Path.of(path).toAbsolutePath().normalize().toString() }.getOrDefault(path))

    fun child(segment: String): SourceLocation =
        copy(pointer = "${pointer ?: "#"}/${segment.replace("~", "~0").replace("/", "~1")}")

    // A negative index names no array element.
    fun child(index: Int): SourceLocation? = if (index < 0) null else child(index.toString())

    // The pointer index places a mapping entry at its key, so the entry's location already is its key.
    fun key(): SourceLocation = this
}

data class SourceRef(val absoluteRef: String)
