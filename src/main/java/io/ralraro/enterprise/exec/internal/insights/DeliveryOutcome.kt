/*
 * Models a delivery attempt's result: delivered, a retryable failure with optional status, retry
 * delay and error details, or a permanent rejection with a status code.
 */
package io.ralraro.enterprise.exec.internal.insights

internal sealed interface DeliveryOutcome {
    data object Delivered : DeliveryOutcome
    data class RetryableFailure(
        val statusCode: Int? = null,
        val retryAfter: Int? = null,
        val exceptionType: String? = null,
        val stackTrace: List<String> = emptyList(),
    ) : DeliveryOutcome
    data class PermanentRejection(val statusCode: Int) : DeliveryOutcome
}
