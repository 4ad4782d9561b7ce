/*
 * Pairs a license status with a remedy and flattens them into a string map tagged with a fixed
 * contract version.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

data class McpLicenseCheckResult(
    val status: LicenseStatus,
    val remedy: String,
) {
    /**
     * Only VALID counts as valid.
     */
    val isValid: Boolean
        get() = status == LicenseStatus.VALID

    fun toMap(): Map<String, String> {
        return mapOf(
            "contractVersion" to "1",
            "status" to status.value,
            "remedy" to remedy,
        )
    }
}
