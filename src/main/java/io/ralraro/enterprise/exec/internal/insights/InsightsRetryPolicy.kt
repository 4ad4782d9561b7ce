/*
 * Holds the retry count, first delay and delay multiplier for background insights jobs.
 */
package io.ralraro.enterprise.exec.internal.insights

/**
 * Retry policy for background insights report jobs.
 */
data class InsightsRetryPolicy(
    val maxRetries: Int,
    val initialDelaySeconds: Long,
    val multiplier: Double,
) {
    /**
     * Invalid values throw IllegalArgumentException at construction, and each message names its
     * CLI option.
     */
    init {
        require(maxRetries >= 0) { "--background-job-max-retries must be zero or greater." }
        require(initialDelaySeconds > 0) { "--background-job-retry-initial-delay-seconds must be greater than zero." }
        require(multiplier.isFinite() && multiplier >= 1.0) { "--background-job-retry-multiplier must be a finite number greater than or equal to 1." }
    }
}
