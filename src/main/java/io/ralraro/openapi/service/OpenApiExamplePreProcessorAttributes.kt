/*
 * Provides a typed attribute key for a template trace index of values, and reads that index back
 * from a set of preprocessor attributes.
 */
package io.ralraro.openapi.service

import io.ralraro.core.examples.preprocessor.PreProcessorAttributes
import io.ralraro.core.value.Value
import io.ralraro.enterprise.internal.source.TemplateTraceIndex

object OpenApiExamplePreProcessorAttributes {
    object TraceIndex : PreProcessorAttributes.Key<TemplateTraceIndex<Value>>

    fun getTraceIndex(attributes: PreProcessorAttributes): TemplateTraceIndex<Value>? {
        return attributes.get(TraceIndex)
    }
}
