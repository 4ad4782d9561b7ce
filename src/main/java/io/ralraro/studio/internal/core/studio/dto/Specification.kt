/*
 * Serializable spec reference by path and name, with its type kept as a string that defaults to
 * the type name of SpecType2.OPENAPI.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.spec.SpecType2
import kotlinx.serialization.Serializable

@Serializable
data class Specification(
    val path: String,
    val name: String,
    val type: String = SpecType2.OPENAPI.typeName()
)
