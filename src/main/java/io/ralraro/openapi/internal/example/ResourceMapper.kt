/*
 * Orders candidate resources and their locations through chains of comparators. A base comparator
 * sets the first key, and each "Then" wrapper is built around another comparator and checks its
 * own key only when the wrapped one returns 0. So building from the inside out sets the priority,
 * from most to least important. Every comparator casts its arguments with `as`, so the chain must
 * only be given values of the class that comparator expects.
 */
package io.ralraro.openapi.internal.example

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class ResourceMapper {

    /**
     * First key of the candidate chain. `compareValues` on Booleans ranks false before true, so in
     * an ascending sort the candidates that contain the identifier come last.
     */
    class ContainsIdentifierComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            // An element of any other type throws ClassCastException here, even though the type
            // parameter T is not bounded.
            a as ResourceDataCandidate ; b as ResourceDataCandidate
            return compareValues(a.isContainsIdentifier, b.isContainsIdentifier)
        }
    }

    class ThenByMatchingRequestFieldsComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceDataCandidate ; b as ResourceDataCandidate
            // Tie-breaker on `matchingRequestFields`, with the natural ordering; a larger value
            // ranks higher.
            return compareValues(a.matchingRequestFields, b.matchingRequestFields)
        }
    }

    class ThenByScalarFieldCountComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceDataCandidate ; b as ResourceDataCandidate
            return compareValues(a.scalarFieldCount, b.scalarFieldCount)
        }
    }

    class ThenByDescendingDepthComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceDataCandidate ; b as ResourceDataCandidate
            // Negating the depths reverses the order. For depths 3 and 1 it compares -3 with -1,
            // which gives a negative result, so the deeper candidate sorts first.
            return compareValues(-a.depth, -b.depth)
        }
    }

    /**
     * First key of the location chain, ranking in the same Boolean way as
     * ContainsIdentifierComparator.
     */
    class LocationContainsIdentifierComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            a as ResourceObjectLocation ; b as ResourceObjectLocation
            return compareValues(a.isContainsIdentifier, b.isContainsIdentifier)
        }
    }

    class ThenMatchesListComparator<T>(
        private val comparator: Comparator<T>,
        private val path: List<String>
    ) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceObjectLocation ; b as ResourceObjectLocation
            // A location whose path equals the configured path gives true, so it ranks above a
            // location with a different path. If both paths match, or neither does, the result is
            // 0.
            return compareValues(a.path == path, b.path == path)
        }
    }

    class ThenByMatchingFieldsComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceObjectLocation ; b as ResourceObjectLocation
            return compareValues(a.matchingFields, b.matchingFields)
        }
    }

    class ThenByDescendingLocationDepthComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            a as ResourceObjectLocation ; b as ResourceObjectLocation
            // Negates the depths, as ThenByDescendingDepthComparator does, so that the deeper
            // location sorts first on this last tie-break.
            return compareValues(-a.depth, -b.depth)
        }
    }


    // Values that are JSON objects holding the key sort first
    class ContainsKeyComparator<T>(private val key: String) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val aHasKey = (a as Value).let { it is JSONObjectValue && it.jsonObject.containsKey(key) }
            val bHasKey = (b as Value).let { it is JSONObjectValue && it.jsonObject.containsKey(key) }
            // Maps presence of the key to 0 and absence to 1, so the order is the reverse of the
            // Boolean ranking used above. A value that is not a JSON object counts as lacking the
            // key.
            return compareValues(if (aHasKey) 0 else 1, if (bHasKey) 0 else 1)
        }
    }

}
