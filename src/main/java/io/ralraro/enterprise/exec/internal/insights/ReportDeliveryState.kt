/*
 * The delivery states a queued report can be in.
 */
package io.ralraro.enterprise.exec.internal.insights

enum class ReportDeliveryState { PENDING, RETRYING, BLOCKED, REJECTED }
