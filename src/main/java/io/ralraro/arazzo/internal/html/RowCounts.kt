/*
 * How many test records ended in each outcome, for one step or for the whole run.
 */
package io.ralraro.arazzo.internal.html

data class RowCounts(
    val success: Int = 0,
    val failed: Int = 0,
    val error: Int = 0,
    val skipped: Int = 0,
) {
    val total: Int get() = success + failed + error + skipped

    fun toMap(): Map<String, Any> = mapOf("success" to success, "failed" to failed, "error" to error, "skipped" to skipped, "total" to total)
}
