/*
 * Tests the array length matcher written as a `$match(...)` expression. Parsing it against a
 * shared context yields either HasValue holding a matcher or HasFailure. The matcher's
 * match(context) returns MatchResult2, where Matched means in bounds and Failure carries a report.
 * Bounds are checked against a one-element array, and combining length with minLength is refused
 * already at parse time.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ArrayMatchTest {
    /**
     * The context root holds items = [1], so every length check sees exactly one element.
     */
    private val context = MatchContext(Resolver(), JSONObjectValue(mapOf("items" to JSONArrayValue(listOf(NumberValue(1))))))

    /**
     * The breadcrumb "items" names the array being checked, and it heads the failure message as
     * ">> items".
     */
    private fun matcher(expression: String) = Matcher.parse(BreadCrumb("items"), StringValue(expression), context)

    @Test
    fun `a length matcher passes within its bounds and fails outside them`() {
        // One item lies within 1..3, so the match succeeds.
        assertTrue((matcher("\$match(minLength: 1, maxLength: 3)") as HasValue).value.match(context) is MatchResult2.Matched)

        // With minLength 2 and one item the match fails, and the message states both numbers.
        val failure = (matcher("\$match(minLength: 2)") as HasValue).value.match(context) as MatchResult2.Failure
        assertEquals(">> items\n\nThe matcher expected the array to contain at least 2 items, but found 1.", failure.message)
    }

    @Test
    fun `length and bounds together are refused`() {
        // The conflict is reported by parse itself as HasFailure, before any match is attempted.
        val refused = matcher("\$match(length: 1, minLength: 1)") as HasFailure<*>
        assertTrue(refused.failure.reportString().contains("cannot combine 'length' with 'minLength' or 'maxLength'"))
    }
}
