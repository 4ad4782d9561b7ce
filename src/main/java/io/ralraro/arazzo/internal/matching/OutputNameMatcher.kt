/*
 * Ranks candidate PatternEntry values by how well their key path, optional matching path or output
 * reference fits the request path. The request path is tokenized and split into lowercase key and
 * index segments once, and each scoring step compares entry data against those cached lists. Score
 * bands keep the kinds of match apart: full key-suffix matches score near EXACT_SCORE,
 * token-suffix matches near SUFFIX_SCORE, partial key-suffix matches just above PREFIX_SCORE, and
 * reference matches score only their token count.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.arazzo.internal.expression.PathSegment2.IndexSegment
import io.ralraro.arazzo.internal.expression.PathSegment2.KeySegment
import io.ralraro.arazzo.internal.expression.PathSegment2.PathParser
import io.ralraro.arazzo.internal.expression.normalize
import io.ralraro.core.fuzzy.StringTokenizer

/**
 * Scores pattern entries against a request path. A higher score is a better match;
 * Int.MIN_VALUE means the entry does not match at all.
 */
data class OutputNameMatcher(private val requestPath: String): (PatternEntry) -> Int {
    private val pathTokens = TOKENIZER.tokenize(requestPath)
    private val pathKeys = keysOf(requestPath)

    override fun invoke(entry: PatternEntry): Int {
        return computeScore(entry) ?: Int.MIN_VALUE
    }

    fun computeScore(entry: PatternEntry): Int? {
        // An empty request path matches only an entry whose key path and normalized reference are
        // both empty, and that entry scores 0.
        if (requestPath.isEmpty()) return emptyPathScore(entry)
        if (pathTokens.isEmpty()) return null

        return listOf(
            segmentScore(entry.keyPath),
            entry.matchingPath?.let(::segmentScore),
            referenceScore(entry.outputReference)
        ).filterNotNull().maxOrNull()
    }

    private fun emptyPathScore(entry: PatternEntry): Int? {
        val isEntryFullPath = entry.keyPath.isEmpty() && entry.outputReference.normalize().isEmpty()
        return 0.takeIf { isEntryFullPath }
    }

    private fun segmentScore(path: String): Int? {
        val prefix = prefixScore(path)
        return listOf(prefix, tokenSuffixScore(path, prefix)).filterNotNull().maxOrNull()
    }

    private fun tokenSuffixScore(path: String, prefix: Int?): Int? {
        return suffixIndex(TOKENIZER.tokenize(path), pathTokens)
            ?.takeIf { pathTokens.size > 1 || prefix != null }
            ?.let { SUFFIX_SCORE - it }
    }

    private fun referenceScore(reference: String): Int? {
        val entryTokens = TOKENIZER.tokenize(reference.normalize())
        return entryTokens
            .takeIf { it.size > 1 }
            ?.takeIf { suffixIndex(pathTokens, it) != null }
            ?.size
    }

    private fun prefixScore(path: String): Int? {
        val entryKeys = keysOf(path)
        val commonSuffix = commonSuffixLength(entryKeys, pathKeys)
        if (commonSuffix == 0) return null
        if (pathTokens.size == 1) return EXACT_SCORE
        // For a multi-token path user.name, entry account.name shares one of two trailing keys and
        // scores 50001, while data.user.name shares both and scores EXACT_SCORE minus 1.
        if (commonSuffix < pathKeys.size) return PREFIX_SCORE + commonSuffix
        return EXACT_SCORE - (entryKeys.size - pathKeys.size)
    }

    // Turns a path into comparable segment keys such as "key:name" or "index:0".
    private fun keysOf(path: String): List<String> {
        return PathParser.parse(path).map {
            when (it) {
                is KeySegment -> "key:${it.key.lowercase()}"
                is IndexSegment -> "index:${it.index}"
            }
        }
    }

    // Index at which suffix starts at the end of values, or null if values does not end with it.
    private fun <T> suffixIndex(values: List<T>, suffix: List<T>): Int? {
        if (suffix.isEmpty() || values.size < suffix.size) return null
        return values.takeLast(suffix.size)
            .takeIf { it == suffix }
            ?.let { values.size - suffix.size }
    }

    private fun <T> commonSuffixLength(left: List<T>, right: List<T>): Int {
        return left.asReversed().zip(right.asReversed()).takeWhile { (l, r) -> l == r }.size
    }

    companion object {
        private const val SUFFIX_SCORE = 100000
        private const val PREFIX_SCORE = 50000
        private const val EXACT_SCORE  = 1000000
        private val TOKENIZER = StringTokenizer.StandardTokenizer()
    }
}
