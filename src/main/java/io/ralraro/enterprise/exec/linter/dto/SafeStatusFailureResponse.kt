/*
 * A recorded failure in a status body: when it happened and a message safe to show.
 */
package io.ralraro.enterprise.exec.linter.dto

data class SafeStatusFailureResponse(
    val at: String,
    val message: String,
)
