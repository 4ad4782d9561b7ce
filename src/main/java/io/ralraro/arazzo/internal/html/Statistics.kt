/*
 * The run's step and workflow counts for the HTML report, with the share of steps run and the
 * total time.
 */
package io.ralraro.arazzo.internal.html

data class Statistics(
    val totalSteps: Int,
    val missedSteps: Int,
    val totalWorkflows: Int,
    val missedWorkflows: Int,
    val partiallyMissedWorkflows: Int,
    val coverage: Int,
    val durationInMillis: Long,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "totalSteps" to totalSteps,
        "missedSteps" to missedSteps,
        "totalWorkflows" to totalWorkflows,
        "missedWorkflows" to missedWorkflows,
        "partiallyMissedWorkflows" to partiallyMissedWorkflows,
        "coverage" to coverage,
        "durationInMillis" to durationInMillis,
    )
}
