/*
 * The report's coverage threshold from the config, whether it is enforced, and whether the run met
 * it.
 */
package io.ralraro.arazzo.internal.html

data class SuccessCriteria2(
    val minThresholdPercentage: Int,
    val enforce: Boolean,
    val met: Boolean,
) {
    fun toMap(): Map<String, Any> = mapOf("minThresholdPercentage" to minThresholdPercentage, "enforce" to enforce, "met" to met)
}
