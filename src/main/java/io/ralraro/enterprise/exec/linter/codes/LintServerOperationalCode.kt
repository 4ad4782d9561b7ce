/*
 * Lists the lint server's operational status codes, separate from its error codes.
 */
package io.ralraro.enterprise.exec.linter.codes

enum class LintServerOperationalCode {
    LICENSE_EXPIRING,
    LICENSE_EXPIRED,
    SHUTTING_DOWN,
    INSIGHTS_QUEUE_ADMISSION_PAUSED
}
