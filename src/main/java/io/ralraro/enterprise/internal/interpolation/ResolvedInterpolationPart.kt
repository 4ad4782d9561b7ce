/*
 * Holds one resolved piece of a template string, by default successful and without a trace.
 */
package io.ralraro.enterprise.internal.interpolation

import io.ralraro.core.Result
import io.ralraro.enterprise.internal.source.TemplatePartTrace

internal data class ResolvedInterpolationPart<T>(
    val text: String,
    val result: Result = Result.Success(),
    val trace: TemplatePartTrace<T>? = null,
)
