/*
 * Declares three constants, ACCEPTED, CAPACITY_EXCEEDED and UNAVAILABLE, with no fields or
 * behaviour of their own.
 */
package io.ralraro.enterprise.exec.internal.insights

enum class LintQueueStatus {
    ACCEPTED,
    CAPACITY_EXCEEDED,
    UNAVAILABLE,
}
