/*
 * Shared label constants, with INPUTS_KEY as the breadcrumb for workflow input mismatches.
 */
package io.ralraro.arazzo.internal.workflow

const val WORKFLOW_TAG: String = "WORKFLOW"
const val INPUTS_KEY: String = "INPUTS"
