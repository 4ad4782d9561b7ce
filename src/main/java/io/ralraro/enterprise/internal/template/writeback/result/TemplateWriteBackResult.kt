/*
 * Holds the whole-document write-back outcome: the rewritten template document plus issues and
 * external source changes, both empty by default.
 */
package io.ralraro.enterprise.internal.template.writeback.result

import io.ralraro.enterprise.internal.json.TemplateAbleDocument

internal data class TemplateWriteBackResult<N>(
    val writeBackDocument: TemplateAbleDocument<N>,
    val issues: List<TemplateIssue> = emptyList(),
    val externalValueChanges: List<ExternalTemplateValueChange<N>> = emptyList()
)
