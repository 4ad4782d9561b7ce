/*
 * The verdict of the whole run for the HTML report: passed when no step failed, with the number of
 * tests per outcome.
 */
package io.ralraro.arazzo.internal.html

data class Result2(
    val passed: Boolean,
    val counts: RowCounts,
) {
    fun toMap(): Map<String, Any> = mapOf("value" to if (passed) "Passed" else "Failed", "passed" to passed, "counts" to counts.toMap())
}
