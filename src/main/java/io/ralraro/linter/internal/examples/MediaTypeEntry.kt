/*
 * Records one named media type, the kind of element that owns it, and its source location.
 */
package io.ralraro.linter.internal.examples

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.MediaType

internal data class MediaTypeEntry(
    val owner: ExampleOwner,
    val mediaTypeName: String,
    val mediaType: MediaType,
    val location: SourceLocation
)
