/*
 * Carries one planned text change as before and after content, plus an optional location.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlannedContentChange(
    val after: String,
    val before: String,
    val location: String?
)
