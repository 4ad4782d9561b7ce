/*
 * Immutable data holder that ties one executed Arazzo spec's identity, spec and input files, and
 * display name to its associated resolver and converter instances.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import java.io.File

internal data class ExecutedArazzoSpec(
    val id: String,
    val specFile: File,
    val inputFile: File,
    val displayName: String,
    val feature: WorkflowResolver,
    val specification: ArazzoConverter
)
