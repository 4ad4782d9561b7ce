/*
 * Groups a spec's id and optional display name with its WorkflowResolver and ArazzoConverter as
 * one value.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.WorkflowResolver

internal data class ArazzoReportSpecSource(
    val specId: String,
    val feature: WorkflowResolver,
    val specDisplayName: String? = null,
    val specification: ArazzoConverter,
)
