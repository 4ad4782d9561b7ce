/*
 * Where a request stands after matching it against a candidate output: the source as it was
 * registered (SourceKey), filled by the entry (Matched), filled somewhere inside, with the rest of
 * the request still open (Nested), or not filled (Unmatched).
 */
package io.ralraro.arazzo.internal.matching

sealed interface RequestKey {
    val request: PatternSource

    fun toSource(): PatternSource = request

    data class SourceKey(override val request: PatternSource) : RequestKey

    data class Unmatched(override val request: PatternSource) : RequestKey

    data class Matched(override val request: PatternSource, val entry: PatternEntry) : RequestKey {
        companion object {
            // The request becomes the filled request, so toSource() gives what the entry now supplies.
            fun of(request: PatternSource, entry: PatternEntry): Matched =
                Matched(io.ralraro.arazzo.internal.generation.matching.MatchedRequest(request, entry), entry)
        }
    }

    data class Nested(override val request: PatternSource, val entry: PatternEntry) : RequestKey {
        // The part of the request still open after the match.
        fun remainder(): PatternSource = request

        // The same match, with the open part placed inside the given parent source.
        fun wrap(parent: PatternSource): Nested = copy(request = parent)
    }
}
