/*
 * Describes an edited value that must be written to a named interpolation source instead of the
 * template text.
 */
package io.ralraro.enterprise.internal.template.writeback.result

import com.fasterxml.jackson.core.JsonPointer

internal data class ExternalTemplateValueChange<N>(
    val sourceId: String,
    val resolvedValue: N,
    val requestedValue: N,
    val lookupName: String,
    val pointer: JsonPointer,
    val suggestedRawValue: String
)
