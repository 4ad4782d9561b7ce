/*
 * The JSON events a mock publishes to the studio session: one per async message handled, one per
 * workflow step served, and one per workflow diagram drawn.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.Serializable

@Serializable
data class AsyncMockServerEvent(
    val id: String,
    val full: String,
    val url: String,
    val action: String,
    val coverageStatus: String,
    val result: String
)

@Serializable
data class ArazzoMockServerEvent(
    val arazzoFile: String,
    val flow: String,
    val coverageStatus: String,
    val id: String,
    val result: String
)

@Serializable
data class ArazzoMockDiagramEvent(val arazzoFile: String)
