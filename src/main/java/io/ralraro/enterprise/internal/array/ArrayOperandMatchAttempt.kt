/*
 * Builds the explanation shown when an `any`-mode array match fails even though every matcher item
 * had at least one candidate. `matchingArrayIndices` holds, for each matcher item, the set of
 * slice indices it could match. The message pairs a count summary with one of two details: a
 * specific conflict, where one array item is the only candidate for several matcher items, or a
 * general note that there were too few distinct items.
 */
package io.ralraro.enterprise.internal.array

private data class ArrayOperandMatchAttempt(
    val completeMatch: CompleteArrayMatch?,
    val partialMatches: List<PartialMatch>,
    val matchingArrayIndices: List<Set<Int>>,
) {
    fun describeAnyMatchFailure(
        key: String,
        slice: SelectedArraySlice,
        includesExactArrayMatcher: Boolean,
        mode: MatchMode2,
    ): String? {
        // Null is returned when an exact-array matcher is involved, when the mode is not ANY, or
        // when some matcher item has no candidate at all, so this text only covers the case where
        // items compete for the same array items.
        if (includesExactArrayMatcher || mode != MatchMode2.ANY || matchingArrayIndices.any(Set<Int>::isEmpty)) {
            return null
        }

        val totalArrayItems = matchingArrayIndices.size
        val expectedCountDescription = "The matcher expected all $totalArrayItems matcher items in $key to match different array items"
        val matchedArrayItemCount = matchingArrayIndices.countMatched()
        val actualCountDescription = "only ${describeCount(matchedArrayItemCount)} matched"
        // Look for an array item that is the only candidate of more than one matcher item
        val diagnosticDetails = matchingArrayIndices
            .mapIndexedNotNull { matcherIndex, arrayIndices -> arrayIndices.singleOrNull()?.let { it to matcherIndex } }
            .groupBy({ it.first }, { it.second })
            .entries
            .firstOrNull { it.value.size > 1 }
            ?.let { (sliceIndex, matcherIndices) ->
                val arrayItemIndex = slice.items[sliceIndex].payloadIndex
                // The grouping key is a slice index, so it is mapped through `slice.items` to the
                // array's own index. For example, [{0},{0},{1,2}] makes slice 0 the only candidate
                // for matchers 0 and 1, which gives "Matcher items [0] and [1] both matched only
                // array item [n]"; three or more matchers read "all".
                val quantifier = if (matcherIndices.size == 2) "both" else "all"
                "Each matcher item must match a different array item. Matcher items " +
                    matcherIndices.joinToString("] and [", "[", "]") +
                    " $quantifier matched only array item [$arrayItemIndex]."
            }
            ?: "Each matcher item must match a different array item, but there were not enough different array items to match every matcher item."

        // A blank line separates the count sentence from the diagnostic detail.
        return "$expectedCountDescription, but $actualCountDescription.\n\n$diagnosticDetails"
    }
}
