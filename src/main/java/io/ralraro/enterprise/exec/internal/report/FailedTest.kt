/*
 * One failed test in a report summary: its name and the failure message.
 */
package io.ralraro.enterprise.exec.internal.report

data class FailedTest(val name: String, val message: String)
