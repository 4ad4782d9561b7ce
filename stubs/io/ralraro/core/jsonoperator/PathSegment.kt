/* Stand-in for the outside library io.ralraro.core.jsonoperator: written from this project's callers, called members
 * only. One step of a path into a JSON value: a key of an object or an index of an array, with the path it came from. */
package io.ralraro.core.jsonoperator

sealed class PathSegment {
    abstract val parsedPath: String

    data class Key(val key: String, override val parsedPath: String) : PathSegment()
    data class Index(val index: Int, override val parsedPath: String) : PathSegment()
}
