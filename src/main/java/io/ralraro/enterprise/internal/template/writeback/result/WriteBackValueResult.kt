/*
 * Holds the outcome for a single value: the node to store, plus any issues and external source
 * changes.
 */
package io.ralraro.enterprise.internal.template.writeback.result

internal data class WriteBackValueResult<N>(
    val value: N,
    val issues: List<TemplateIssue> = emptyList(),
    val externalValueChanges: List<ExternalTemplateValueChange<N>> = emptyList()
)
