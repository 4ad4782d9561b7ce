/*
 * Bundles a resolved JSON template document with its result and trace index; isSuccess reports
 * whether that result succeeded, which it does by default.
 */
package io.ralraro.enterprise.internal.interpolation

import io.ralraro.core.Result
import io.ralraro.enterprise.internal.json.TemplateAbleDocument
import io.ralraro.enterprise.internal.source.TemplateTraceIndex

data class TemplateResolutionResult<N>(
    val document: TemplateAbleDocument<N>,
    val result: Result = Result.Success(),
    val traceIndex: TemplateTraceIndex<N> = TemplateTraceIndex(),
) {
    val isSuccess: Boolean
        get() = result.isSuccess()
}
