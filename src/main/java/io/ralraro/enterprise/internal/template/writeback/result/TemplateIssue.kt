/*
 * Lists problems found during write-back. The unsafe-update case keeps the original, resolved and
 * modified texts, with modifiedText null for non-string values.
 */
package io.ralraro.enterprise.internal.template.writeback.result

import com.fasterxml.jackson.core.JsonPointer

sealed interface TemplateIssue {
    data class UnsafeInterpolatedTemplateUpdate(
        val reason: String,
        val message: String,
        val pointer: JsonPointer,
        val originalText: String,
        val resolvedText: String,
        val modifiedText: String?
    ): TemplateIssue
}
