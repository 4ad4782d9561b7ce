/*
 * Validates queue capacity and threshold at construction and derives admissionBytes, the byte
 * count at the threshold percentage of capacity.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.math.BigInteger

data class InsightsQueueSettings(
    val capacityBytes: Long = DEFAULT_CAPACITY_BYTES,
    val capacityThresholdPercent: Int = DEFAULT_THRESHOLD_PERCENT
) {
    init {
        require(capacityBytes > 0) { "--insights-queue-capacity-mb must be a positive integer." }
        require(capacityThresholdPercent in 1..100) {
            "--insights-queue-capacity-threshold must be between 1 and 100."
        }
    }

    /**
     * With the defaults, percentOf(20) is 67108864 * 20 / 100 = 13421772 (rounded down), so
     * admissionBytes is 53687092.
     */
    val admissionBytes: Long = capacityBytes - percentOf(100 - capacityThresholdPercent)

    private fun percentOf(percent: Int): Long {
        // BigInteger keeps capacityBytes * percent from overflowing Long for very large
        // capacities.
        return BigInteger.valueOf(capacityBytes)
            .multiply(BigInteger.valueOf(percent.toLong()))
            .divide(BigInteger.valueOf(100))
            .longValueExact()
    }
}
