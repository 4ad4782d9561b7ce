/* Flattens combined security schemes (all parts required together) into their single parts. */
package io.ralraro.arazzo.internal.oauth

import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme

object SchemeExpander {
    fun expand(scheme: OpenAPISecurityScheme): List<OpenAPISecurityScheme> =
        if (scheme is CompositeSecurityScheme) scheme.schemes.flatMap(::expand) else listOf(scheme)
}
