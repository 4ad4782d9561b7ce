/*
 * Holds one stored resource: its id, original create request, response snapshot and omitted
 * request paths.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.value.Value

data class StoredResource(
    val id: Value,
    val originalCreateRequest: Value,
    val responseSnapshot: Value,
    val omittedRequestPaths: Set<List<String>> = emptySet(),
)
