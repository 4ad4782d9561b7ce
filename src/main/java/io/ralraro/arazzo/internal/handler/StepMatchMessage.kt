/*
 * Builds a match message naming the step and the workflow, and adds the scenario only when it is
 * non-null.
 */
package io.ralraro.arazzo.internal.handler

fun matchedMessage(prefix: String, workflowId: String, stepId: String, scenario: String?): String =
    buildString {
        append("$prefix matched step '$stepId' in workflow '$workflowId'")
        scenario?.let { append(" for scenario '$it'") }
    }
