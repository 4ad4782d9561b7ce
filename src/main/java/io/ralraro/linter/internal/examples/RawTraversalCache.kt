/*
 * Holds lists of responses, request bodies, media type entries and located examples in one value.
 */
package io.ralraro.linter.internal.examples

internal data class RawTraversalCache(
    val responses: List<ResponseEntry>,
    val requestBodies: List<RequestBodyEntry>,
    val mediaTypes: List<MediaTypeEntry>,
    val examples: List<LocatedExample>
)
